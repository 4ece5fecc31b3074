package welroren.forms.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A field that forms are made of (table Field): its name and type (see FieldTypes).
 */
public class Field extends BusinessObject {

  private Long orgId;
  private String name;
  private Boolean deleted;
  private Long typeId;

  public void setOrgId(Long orgId) {
    this.orgId = orgId;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setDeleted(Boolean deleted) {
    this.deleted = deleted;
  }

  public void setTypeId(Long typeId) {
    this.typeId = typeId;
  }

  public String getName() {
    return name;
  }

  public Long getTypeId() {
    return typeId;
  }
}
