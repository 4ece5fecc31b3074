package welroren.secsignerext;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;

/**
 * A recipient of a mail: an e-mail address, or a user identity (whose login is its name and whose
 * profile gives the address when none is given), with the profile once it is loaded. A recipient
 * of the workflow mails may carry a user name and names of its own in place of an identity.
 */
public class EmailRecipient {

  private final SecSignID secSignId;
  private String emailAddress;
  private IdProfile idProfile;
  private String userName;
  private String firstName;
  private String lastName;

  /** A recipient without address or names. */
  public EmailRecipient() {
    this(null, null);
  }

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
    return userName != null ? userName : getLogin();
  }

  public IdProfile getIdProfile() {
    return idProfile;
  }

  public void setIdProfile(IdProfile idProfile) {
    this.idProfile = idProfile;
  }

  public String getFirstName() {
    return firstName != null ? firstName : idProfile == null ? null : idProfile.getFirstName();
  }

  public String getLastName() {
    return lastName != null ? lastName : idProfile == null ? null : idProfile.getLastName();
  }

  // --- workflow mails

  /** The recipient at the address, with the user name and the profile (both may be null). */
  public static EmailRecipient create(String userName, IdProfile profile, String address) {
    EmailRecipient recipient = new EmailRecipient(null, address);
    recipient.userName = userName;
    recipient.idProfile = profile;
    return recipient;
  }

  public IdProfile getProfile() {
    return idProfile;
  }

  public void setEmailAddress(String emailAddress) {
    this.emailAddress = emailAddress;
  }

  public void setFirstName(String firstName) {
    this.firstName = firstName;
  }

  public void setLastName(String lastName) {
    this.lastName = lastName;
  }

  @Override
  public String toString() {
    return emailAddress != null ? emailAddress : String.valueOf(getLogin());
  }
}
