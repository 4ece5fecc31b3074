package welroren.user.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A user group of an organisation (table UserGroup); its members are in UserGroupMember.
 */
public class UserGroup extends BusinessObject {

  private Long orgId;
  private String name;

  public void setOrgId(Long orgId) {
    this.orgId = orgId;
  }

  public String getName() {
    return name;
  }
}
