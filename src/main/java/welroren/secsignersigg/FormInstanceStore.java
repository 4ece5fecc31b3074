/*
 * Creates form instances and turns an instance's stored values into PdfFormField pairs of field
 * name and text. getPdfFormFields first loads all of the instance's values keyed by component id.
 * It then walks the form's components in sequence order. The output therefore follows component
 * order, and a component without a stored value is left out.
 */
package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welroren.forms.bo.FormComponent;
import welroren.forms.bo.FormFieldValue;
import welroren.forms.bo.FormInstance;
import welroren.secsignerext.RequestContext;
import welroren.secsignerext.UserSession;

/**
 * Stores the filled forms (table FormInstance) and gives their values as PDF form fields.
 */
public class FormInstanceStore extends SignatureStoreBase {

  /**
   * Kept so that getPdfFormFields can build a FormComponentStore with the same context and user.
   */
  private final UserSession user;

  public FormInstanceStore(RequestContext context, UserSession user) {
    super(context, user);
    this.user = user;
  }

  /** A new, empty instance of the form. */
  public FormInstance createInstance(Long formId, Connection connection) throws HttpException, SQLException {
    FormInstance instance = new FormInstance();
    // Only the form id is set before the insert; the same object is returned to the caller.
    instance.setFormId(formId);
    insert(instance, connection);
    return instance;
  }

  public FormInstance getById(Long id, Connection connection) throws SQLException {
    FormInstance pattern = new FormInstance();
    pattern.setId(id);
    return first(pattern, connection);
  }

  /** The values of the instance, each as the form field of its component's field name. */
  public PdfFormField[] getPdfFormFields(FormInstance instance, Connection connection) throws SQLException {
    FormFieldValue pattern = new FormFieldValue();
    pattern.setFormInstanceId(instance.getId());
    Map<Long, FormFieldValue> values = new HashMap<>();
    for (FormFieldValue value : list(pattern, connection)) {
      // If two values share a component id, the later one in the list replaces the earlier one.
      values.put(value.getComponentId(), value);
    }
    List<PdfFormField> fields = new ArrayList<>();
    // Components come back ordered by sequence, which fixes the order of the returned array.
    for (FormComponent component : new FormComponentStore(appContext, user).getByFormId(instance.getFormId(), connection)) {
      FormFieldValue value = values.get(component.getComponentId());
      if (value != null) {
        // A binary value, when present, takes precedence and is decoded as UTF-8; the plain value
        // is used only when it is null.
        fields.add(new PdfFormField(component.getFieldName(), value.getBinaryValue() != null
            ? new String(value.getBinaryValue(), StandardCharsets.UTF_8) : value.getValue()));
      }
    }
    return fields.toArray(new PdfFormField[0]);
  }
}
