package welroren.pintan.bo;

/**
 * A request to create a PIN account: its name, its PIN (the password) and the short name of the
 * organisation it is asked for.
 */
public class ReqCreateAccount {

  private String account;
  private String pin;
  private String orgShortName;

  public String getAccount() {
    return account;
  }

  public void setAccount(String account) {
    this.account = account;
  }

  public String getPIN() {
    return pin;
  }

  public void setPIN(String pin) {
    this.pin = pin;
  }

  public String getOrgShortName() {
    return orgShortName;
  }

  public void setOrgShortName(String orgShortName) {
    this.orgShortName = orgShortName;
  }
}
