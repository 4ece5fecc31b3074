package welroren.secsignerext;

/**
 * A request to delete a user.
 */
public class DeleteUserIdRequest {

  private Integer userId;

  public Integer getUserId() {
    return userId;
  }

  public void setUserId(Integer userId) {
    this.userId = userId;
  }
}
