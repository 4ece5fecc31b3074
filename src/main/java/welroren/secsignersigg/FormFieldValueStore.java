package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.forms.bo.FormFieldValue;
import welroren.secsignerext.RequestContext;
import welroren.secsignerext.UserSession;

/**
 * Stores the values of filled forms (table FormFieldValue).
 */
public class FormFieldValueStore extends SignatureStoreBase {

  public FormFieldValueStore(RequestContext context, UserSession user) {
    super(context, user);
  }

  /** Inserts the value; with replace, the instance's earlier value of the component goes first. */
  public void insert(FormFieldValue value, Connection connection, boolean replace) throws HttpException, SQLException {
    if (replace) {
      FormFieldValue old = new FormFieldValue();
      old.setFormInstanceId(value.getFormInstanceId());
      old.setComponentId(value.getComponentId());
      old.delete(connection);
    }
    insert(value, connection);
  }
}
