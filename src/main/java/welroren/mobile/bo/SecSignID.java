package welroren.mobile.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A user identity (table SecSignID), named uniquely within its organisation; the user it belongs
 * to, if any, is userIdId.
 */
public class SecSignID extends BusinessObject {

  private Long orgId;
  private String name;
  private Long userIdId;

  public SecSignID() {
  }

  public SecSignID(Long id, Long orgId, String name) {
    setId(id);
    this.orgId = orgId;
    this.name = name;
  }

  /** The id column of table SecSignID. */
  @Override
  public String idColumn() {
    return "Id";
  }

  public Long getOrgId() {
    return orgId;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Long getUserIdId() {
    return userIdId;
  }

  public void setUserIdId(Long userIdId) {
    this.userIdId = userIdId;
  }

  @Override
  public String toString() {
    return name;
  }
}
