package welroren.secsignerext;

/**
 * The answer to an {@link UpdateUserRoleRequest}.
 */
public class UpdateUserRoleResponse extends DeleteUserIdResponse {

  public UpdateUserRoleResponse(int statusCode, String statusMsg) {
    super(statusCode, statusMsg);
  }
}
