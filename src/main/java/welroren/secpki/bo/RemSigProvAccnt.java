package welroren.secpki.bo;

import welroren.secsignerext.BusinessObject;

/**
 * The account of a user at a remote signature provider (table RemSigProvAccnt): user name or
 * identity id and password.
 */
public class RemSigProvAccnt extends BusinessObject {

  private Long userIdId;
  private Long remoteSigProvId;
  private String username;
  private String identityId;
  private String password;

  public void setUserIdId(Long userIdId) {
    this.userIdId = userIdId;
  }

  public void setRemoteSigProvId(Long remoteSigProvId) {
    this.remoteSigProvId = remoteSigProvId;
  }

  public String getUsername() {
    return username;
  }

  public String getIdentityId() {
    return identityId;
  }

  public String getPassword() {
    return password;
  }
}
