package welroren.secsignerext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import welroren.user.bo.UserId;

/**
 * Reads and deletes users (table UserAccount) on the caller's connection; the context and session
 * are not kept.
 */
public class DeleteUserIdService {

  public DeleteUserIdService(RequestContext context, ServiceFactory session) {
  }

  /** The user with the id (without its PIN account), null for none. */
  public UserId findUserId(Long id, Connection con) throws SQLException {
    try (PreparedStatement ps = con.prepareStatement("SELECT OrgId, UserName, FullName, StatusId, UserIdTypeId FROM UserAccount"
        + " WHERE Id = ?")) {
      ps.setLong(1, id);
      try (ResultSet rs = ps.executeQuery()) {
        if (!rs.next()) {
          return null;
        }
        UserId user = new UserId();
        user.setId(id);
        user.setOrgId(rs.getLong(1));
        user.setName(rs.getString(2));
        user.setFullName(rs.getString(3));
        user.setStatusId(rs.getInt(4));
        user.setUserIdTypeId((Integer) rs.getObject(5));
        return user;
      }
    }
  }

  /**
   * Deletes the user with its rights, group memberships, PIN account and its plugin registrations.
   * Status 1 when there is no such user.
   */
  public DeleteUserIdResponse deleteUserId(DeleteUserIdRequest request, Connection con) throws SQLException {
    int deleted = 0;
    for (String sql : new String[] {"DELETE FROM UserRole WHERE UserId = ?", "DELETE FROM UserPermission WHERE UserId = ?",
        "DELETE FROM PluginReg WHERE PinId IN (SELECT Id FROM Pin WHERE UserIdId = ?)", "DELETE FROM Pin WHERE UserIdId = ?",
        "DELETE FROM UserAccount WHERE Id = ?"}) {
      try (PreparedStatement ps = con.prepareStatement(sql)) {
        ps.setLong(1, request.getUserId());
        deleted = ps.executeUpdate();
      }
    }
    return deleted == 0 ? new DeleteUserIdResponse(1, "There is no user with the id " + request.getUserId() + ".")
        : new DeleteUserIdResponse(0, "OK");
  }

  // --- the external signer's wizard

  /** The id of the user that the server acts as. */
  public static final Long SERVER_USER = 0L;
}
