package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.user.bo.UserId;

/**
 * The users (table UserAccount) by their ids, read on the request's connection.
 */
@ServiceComponent
public class UserIdServiceImpl implements UserIdService {

  @Injectable
  private RequestContext context;

  @Injectable
  private Connection connection;

  @Override
  public UserId getUserId(Long userId) throws ApiException {
    return getUserId(userId, true);
  }

  /**
   * The user with the id.
   *
   * @param checkValidUserId true: see {@link #checkUserId}; false: an unknown id gives null
   */
  @Override
  public UserId getUserId(Long userId, boolean checkValidUserId) throws ApiException {
    UserId user;
    try {
      user = new DeleteUserIdService(context, null).findUserId(userId, connection);
    } catch (SQLException e) {
      throw new ApiException("Cannot read the user with the id " + userId + ".", 500, e);
    }
    if (checkValidUserId) {
      checkUserId(user);
    }
    return user;
  }

  /** Refuses a user that does not exist (null) with 404, one that is not active with 403. */
  @Override
  public void checkUserId(UserId userId) throws ApiException {
    if (userId == null) {
      throw new ApiException("The user does not exist.", 404);
    }
    if (userId.getStatusId() != 1) {
      throw new ApiException("The account of user '" + userId.getName() + "' is not active.", 403);
    }
  }

  @Override
  public String getUserName(Long userId) throws ApiException {
    return getUserId(userId).getName();
  }

  @Override
  public String getUserFullName(Long userIdId) throws ApiException {
    return getUserId(userIdId).getFullName();
  }
}
