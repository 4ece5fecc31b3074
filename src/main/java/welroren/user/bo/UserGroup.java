package welroren.user.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A user group of an organisation (table UserGroup); its members are in UserRole.
 */
public class UserGroup extends BusinessObject {

  private Long orgId;
  private String name;

  /** The id column of table UserGroup. */
  @Override
  public String idColumn() {
    return "Id";
  }

  public void setOrgId(Long orgId) {
    this.orgId = orgId;
  }

  public String getName() {
    return name;
  }
}
