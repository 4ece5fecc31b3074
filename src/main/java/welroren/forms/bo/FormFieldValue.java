package welroren.forms.bo;

import welroren.secsignerext.BusinessObject;

/**
 * The value of a form component in a filled form instance (table FormFieldValue); a multi-line
 * text is kept as bytes.
 */
public class FormFieldValue extends BusinessObject {

  private Long formId;
  private Long formInstanceId;
  private Long componentId;
  private String fieldValue;
  private byte[] binaryValue;

  public void setFormId(Long formId) {
    this.formId = formId;
  }

  public Long getFormInstanceId() {
    return formInstanceId;
  }

  public void setFormInstanceId(Long formInstanceId) {
    this.formInstanceId = formInstanceId;
  }

  public void setComponentId(Long componentId) {
    this.componentId = componentId;
  }

  public Long getComponentId() {
    return componentId;
  }

  public void setValue(String value) {
    this.fieldValue = value;
  }

  public String getValue() {
    return fieldValue;
  }

  public void setBinaryValue(byte[] value) {
    this.binaryValue = value;
  }

  public byte[] getBinaryValue() {
    return binaryValue;
  }
}
