package welroren.secsignerext;

/**
 * A request to set the user groups (roles) of a user, by their names.
 */
public class UpdateUserRoleRequest {

  private int userId;
  private String[] roles;

  public int getUserId() {
    return userId;
  }

  public void setUserId(int userId) {
    this.userId = userId;
  }

  public String[] getRoles() {
    return roles;
  }

  public void setRoles(String[] roles) {
    this.roles = roles;
  }
}
