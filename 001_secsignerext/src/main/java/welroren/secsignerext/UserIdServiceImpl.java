package welroren.secsignerext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import welroren.user.bo.IdProfile;
import welroren.user.bo.UserId;

/**
 * Resolves user ids to the user accounts (table UserAccount) and their names.
 */
@ServiceComponent
public class UserIdServiceImpl implements UserIdService {

  @Injectable
  private Connection connection;

  @Injectable
  private IdProfileProvider profileService;

  /** The account of the id, null for none. */
  @Override
  public UserId getUserId(Long userId) throws ApiException {
    return getUserId(userId, false);
  }

  /** The account of the id; with checkValidUserId, one that is missing or not active gives an error. */
  @Override
  public UserId getUserId(Long userId, boolean checkValidUserId) throws ApiException {
    UserId user;
    try (PreparedStatement ps = connection.prepareStatement(
        "SELECT Id, OrgId, UserName, StatusId FROM UserAccount WHERE Id = ?")) {
      ps.setLong(1, userId);
      try (ResultSet rs = ps.executeQuery()) {
        user = rs.next() ? new UserId(rs.getLong(1), rs.getLong(2), rs.getString(3), rs.getInt(4)) : null;
      }
    } catch (SQLException e) {
      throw new ApiException("Cannot read the user " + userId + ": " + e.getMessage(), 500, e);
    }
    if (checkValidUserId) {
      checkUserId(user);
    }
    return user;
  }

  /** Refuses a missing account (404) or one that is not active (403). */
  @Override
  public void checkUserId(UserId userId) throws ApiException {
    if (userId == null) {
      throw new ApiException("The user does not exist.", 404);
    }
    if (userId.getStatusId() != 1) {
      throw new ApiException("The account of user '" + userId.getUserName() + "' is not active.", 403);
    }
  }

  /** The user's name, null for an unknown id. */
  @Override
  public String getUserName(Long userId) throws SQLException, ApiException, WorkflowException {
    UserId user = getUserId(userId);
    return user == null ? null : user.getUserName();
  }

  /** The first and last name of the user's profile; the user name when it has none. */
  @Override
  public String getUserFullName(Long userIdId) throws SQLException, ApiException, WorkflowException {
    String userName = getUserName(userIdId);
    if (userName == null) {
      return null;
    }
    IdProfile profile = profileService.getProfileByUserName(userName, true);
    if (profile == null || (profile.getFirstName() == null && profile.getLastName() == null)) {
      return userName;
    }
    return ((profile.getFirstName() == null ? "" : profile.getFirstName() + " ")
        + (profile.getLastName() == null ? "" : profile.getLastName())).trim();
  }
}
