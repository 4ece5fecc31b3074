package welroren.secsignerext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import welroren.user.bo.UserId;

/**
 * Sets the user groups (table UserRole) of users on the caller's connection; the context and
 * session are not kept.
 */
public class UserRoleService {

  public UserRoleService(RequestContext context, ServiceFactory session) {
  }

  /**
   * Makes the user a member of the named groups of its organisation, and of no other. Status 1 when
   * there is no such user, 2 when a group does not exist.
   */
  public UpdateUserRoleResponse updateUserRole(Connection con, UpdateUserRoleRequest request) throws SQLException {
    UserId user = new DeleteUserIdService(null, null).findUserId((long) request.getUserId(), con);
    if (user == null) {
      return new UpdateUserRoleResponse(1, "There is no user with the id " + request.getUserId() + ".");
    }
    List<Long> groupIds = new ArrayList<>();
    for (String role : request.getRoles()) {
      long groupId;
      try (PreparedStatement ps = con.prepareStatement("SELECT Id FROM UserGroup WHERE OrgId = ? AND Name = ?")) {
        ps.setLong(1, user.getOrgId());
        ps.setString(2, role);
        try (ResultSet rs = ps.executeQuery()) {
          if (!rs.next()) {
            return new UpdateUserRoleResponse(2, "The user group '" + role + "' does not exist.");
          }
          groupId = rs.getLong(1);
        }
      }
      groupIds.add(groupId);
    }
    try (PreparedStatement ps = con.prepareStatement("DELETE FROM UserRole WHERE UserId = ?")) {
      ps.setLong(1, user.getId());
      ps.executeUpdate();
    }
    for (long groupId : groupIds) {
      try (PreparedStatement ps = con.prepareStatement("INSERT INTO UserRole (UserId, UserGroupId) VALUES (?, ?)")) {
        ps.setLong(1, user.getId());
        ps.setLong(2, groupId);
        ps.executeUpdate();
      }
    }
    return new UpdateUserRoleResponse(0, "OK");
  }
}
