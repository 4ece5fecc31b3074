package welroren.secsignerext;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;

/**
 * A recipient of a mail: an e-mail address, or a user identity (whose login is its name and whose
 * profile gives the address when none is given), with the profile once it is loaded.
 */
public class EmailRecipient {

  private final SecSignID secSignId;
  private final String emailAddress;
  private IdProfile idProfile;

  private EmailRecipient(SecSignID secSignId, String emailAddress) {
    this.secSignId = secSignId;
    this.emailAddress = emailAddress;
  }

  public static EmailRecipient ofSecSignId(SecSignID secSignId) {
    return new EmailRecipient(secSignId, null);
  }

  /** The identity, mailed at the address (at the profile's address when it is empty). */
  public static EmailRecipient ofSecSignIdWithAddress(SecSignID secSignId, String address) {
    return new EmailRecipient(secSignId, address);
  }

  public static EmailRecipient ofAddress(String address) {
    return new EmailRecipient(null, address);
  }

  public SecSignID getSecSignId() {
    return secSignId;
  }

  /** The address given for the recipient, null when none is. */
  public String getEmailAddress() {
    return emailAddress;
  }

  /** The login of the identity, null for a plain address. */
  public String getLogin() {
    return secSignId == null ? null : secSignId.getName();
  }

  public String getUserName() {
    return getLogin();
  }

  public IdProfile getIdProfile() {
    return idProfile;
  }

  public void setIdProfile(IdProfile idProfile) {
    this.idProfile = idProfile;
  }

  public String getFirstName() {
    return idProfile == null ? null : idProfile.getFirstName();
  }

  public String getLastName() {
    return idProfile == null ? null : idProfile.getLastName();
  }
}
