package welroren.secsignerext;

/**
 * A claim about a user that an OpenID Connect client gets: its name and value.
 */
public class UserClaim {

  private final String name;
  private final String value;

  public UserClaim(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }
}
