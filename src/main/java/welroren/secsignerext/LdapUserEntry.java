package welroren.secsignerext;

import welroren.user.bo.IdProfile;

/**
 * A user entry of an LDAP directory.
 */
public class LdapUserEntry extends ExtUserRecord {

  public LdapUserEntry(String email, String firstName, String lastName, String title) {
    super(email, firstName, lastName, title);
  }

  /** The entry as a profile: names and e-mail address. */
  public IdProfile getProfile() {
    IdProfile profile = new IdProfile();
    profile.setEmailAddress(getEmail().orElse(null));
    profile.setFirstName(getFirstName().orElse(null));
    profile.setLastName(getLastName().orElse(null));
    profile.setTitle(getTitle().orElse(null));
    return profile;
  }
}
