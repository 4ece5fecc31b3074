package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.forms.bo.FormComponent;
import welroren.secsignerext.RequestContext;
import welroren.secsignerext.UserSession;

/**
 * Stores the components of forms (table FormComponent).
 */
public class FormComponentStore extends SignatureStoreBase {

  public FormComponentStore(RequestContext context, UserSession user) {
    super(context, user);
  }

  /** The components of the form in their order. */
  public List<FormComponent> getByFormId(Long formId, Connection connection) throws SQLException {
    FormComponent pattern = new FormComponent();
    pattern.setFormId(formId);
    pattern.setOrderBy("sequence");
    return list(pattern, connection);
  }
}
