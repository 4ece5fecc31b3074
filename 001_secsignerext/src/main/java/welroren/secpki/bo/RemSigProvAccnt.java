package welroren.secpki.bo;

import welroren.secsignerext.BusinessObject;

/**
 * The account of a user at a remote signature provider (table RemSigProvAccnt; issue Q adds it):
 * user name or identity id and password.
 */
public class RemSigProvAccnt extends BusinessObject {

  private Long userIdId;
  private String username;
  private String identityId;
  private String password;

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
