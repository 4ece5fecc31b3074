package welroren.user.bo;

/**
 * The profile of a user identity (table IdProfile): the owner's title, name, e-mail address,
 * mobile number and language code; the user the identity belongs to, when it is read with it.
 */
public class IdProfile {

  private String title;
  private String firstName;
  private String lastName;
  private String emailAddress;
  private String mobilPhoneNr;
  private String language;
  private Long userIdId;

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getFirstName() {
    return firstName;
  }

  public void setFirstName(String firstName) {
    this.firstName = firstName;
  }

  public String getLastName() {
    return lastName;
  }

  public void setLastName(String lastName) {
    this.lastName = lastName;
  }

  public String getEmailAddress() {
    return emailAddress;
  }

  public void setEmailAddress(String emailAddress) {
    this.emailAddress = emailAddress;
  }

  public String getMobilPhoneNr() {
    return mobilPhoneNr;
  }

  public void setMobilPhoneNr(String mobilPhoneNr) {
    this.mobilPhoneNr = mobilPhoneNr;
  }

  public String getLanguage() {
    return language;
  }

  public void setLanguage(String language) {
    this.language = language;
  }

  /** The user the identity belongs to, null when it belongs to none. */
  public Long getUserIdId() {
    return userIdId;
  }

  public void setUserIdId(Long userIdId) {
    this.userIdId = userIdId;
  }

  // --- the signer's texts of PDF signature annotations (RemoteSignatureService): the profile holds
  // no position, department or company

  /** The name: first and last name. */
  public String getCommonName() {
    return ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
  }

  public String getPosition() {
    return null;
  }

  public String getDepartment() {
    return null;
  }

  public String getCompanyName() {
    return null;
  }
}
