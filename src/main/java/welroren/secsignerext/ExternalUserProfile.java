package welroren.secsignerext;

import welroren.user.bo.IdProfile;

/**
 * The profile of a recipient known only by an e-mail address (an external or directory user, an
 * override address).
 */
public class ExternalUserProfile extends IdProfile {

  public ExternalUserProfile(String emailAddress) {
    setEmailAddress(emailAddress);
  }
}
