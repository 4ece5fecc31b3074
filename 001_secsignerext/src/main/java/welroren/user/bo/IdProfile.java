package welroren.user.bo;

/**
 * The personal profile of a SecSign ID (table IdProfile).
 */
public class IdProfile {

  private final String firstName;
  private final String lastName;
  private final String emailAddress;

  public IdProfile(String firstName, String lastName, String emailAddress) {
    this.firstName = firstName;
    this.lastName = lastName;
    this.emailAddress = emailAddress;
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
}
