package welroren.user.bo;

import welroren.pintan.bo.Pin;

/**
 * A user account (table UserAccount): id, organisation, name, full name, account status and type
 * (4: PIN account, 17: account with a profile), with its PIN account when it is one.
 */
public class UserId {

  private Long id;
  private Long orgId;
  private String name;
  private String fullName;
  private int statusId;
  private Integer userIdTypeId;
  private Pin pin;

  public UserId() {
  }

  /** The logged-in user of a session: its id and organisation. */
  public UserId(Long id, Long orgId) {
    this.id = id;
    this.orgId = orgId;
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public Long getOrgId() {
    return orgId;
  }

  public void setOrgId(Long orgId) {
    this.orgId = orgId;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getFullName() {
    return fullName;
  }

  public void setFullName(String fullName) {
    this.fullName = fullName;
  }

  /** The status of the account (1 active, 3/4 locked, 5 blocked, 7 pending). */
  public int getStatusId() {
    return statusId;
  }

  public void setStatusId(int statusId) {
    this.statusId = statusId;
  }

  public Integer getUserIdTypeId() {
    return userIdTypeId;
  }

  public void setUserIdTypeId(Integer userIdTypeId) {
    this.userIdTypeId = userIdTypeId;
  }

  public Pin getPin() {
    return pin;
  }

  public void setPin(Pin pin) {
    this.pin = pin;
  }

  @Override
  public String toString() {
    return name;
  }
}
