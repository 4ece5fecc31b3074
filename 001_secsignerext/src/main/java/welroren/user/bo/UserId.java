package welroren.user.bo;

import welroren.pintan.bo.Pin;

/**
 * A user (table UserAccount) with its PIN account when it is one.
 */
public class UserId {

  private Long id;
  private Long orgId;
  private String name;
  private String fullName;
  private Pin pin;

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
