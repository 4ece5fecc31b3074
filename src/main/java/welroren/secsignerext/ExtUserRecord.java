package welroren.secsignerext;

import java.util.Optional;

/**
 * A user as a directory (LDAP, Azure AD) lists it: e-mail address and names, each if known.
 */
public class ExtUserRecord {

  private final String email;
  private final String firstName;
  private final String lastName;
  private final String title;

  public ExtUserRecord(String email, String firstName, String lastName, String title) {
    this.email = email;
    this.firstName = firstName;
    this.lastName = lastName;
    this.title = title;
  }

  public Optional<String> getEmail() {
    return Optional.ofNullable(email);
  }

  public Optional<String> getFirstName() {
    return Optional.ofNullable(firstName);
  }

  public Optional<String> getLastName() {
    return Optional.ofNullable(lastName);
  }

  public Optional<String> getTitle() {
    return Optional.ofNullable(title);
  }
}
