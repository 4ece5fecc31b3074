package welroren.user.bo;

import welroren.secsignerext.BusinessObject;

/**
 * The profile of a user name (table IdProfile): names and contact data.
 */
public class IdProfile extends BusinessObject {

  private String userName;
  private String title;
  private String firstName;
  private String lastName;
  private String emailAddress;
  private String mobilPhoneNr;

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public String getTitle() {
    return title;
  }

  public String getFirstName() {
    return firstName;
  }

  public String getLastName() {
    return lastName;
  }

  public String getEmailAddress() {
    return emailAddress;
  }

  public String getMobilPhoneNr() {
    return mobilPhoneNr;
  }
}
