package welroren.user.bo;

/**
 * A user group of an organisation (table UserGroup).
 */
public class UserGroup {

  private String name;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }
}
