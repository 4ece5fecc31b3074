package welroren.forms.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A field placed in a form (table FormComponent): its order, page, position and size (points
 * from the top left corner of the page), whether it must be filled and its default value (a
 * multi-line text as bytes).
 */
public class FormComponent extends BusinessObject {

  private Long formId;
  private Integer sequence;
  private Long fieldId;
  private String fieldName;
  private Integer page;
  private Long x;
  private Long y;
  private Long width;
  private Long height;
  private Boolean required;
  private Boolean readOnly;
  private String defaultValue;
  private byte[] defaultBinaryValue;

  public void setFormId(Long formId) {
    this.formId = formId;
  }

  public void setSequence(Integer sequence) {
    this.sequence = sequence;
  }

  public void setFieldId(Long fieldId) {
    this.fieldId = fieldId;
  }

  public void setFieldName(String fieldName) {
    this.fieldName = fieldName;
  }

  public void setPage(Integer page) {
    this.page = page;
  }

  public void setX(Long x) {
    this.x = x;
  }

  public void setY(Long y) {
    this.y = y;
  }

  public void setWidth(Long width) {
    this.width = width;
  }

  public void setHeight(Long height) {
    this.height = height;
  }

  public void setRequired(Boolean required) {
    this.required = required;
  }

  public void setReadOnly(Boolean readOnly) {
    this.readOnly = readOnly;
  }

  public void setDefaultValue(String defaultValue) {
    this.defaultValue = defaultValue;
  }

  public void setDefaultBinaryValue(byte[] defaultBinaryValue) {
    this.defaultBinaryValue = defaultBinaryValue;
  }

  public Long getFormId() {
    return formId;
  }

  public String getFieldName() {
    return fieldName;
  }

  public String getDefaultValue() {
    return defaultValue;
  }

  public byte[] getDefaultBinaryValue() {
    return defaultBinaryValue;
  }

  /** The component's id. */
  public Long getComponentId() {
    return getId();
  }
}
