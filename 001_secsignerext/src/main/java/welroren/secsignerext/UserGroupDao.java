package welroren.secsignerext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import welroren.user.bo.UserGroup;

/**
 * Reads the user groups (table UserGroup) on the caller's connection; the context and session
 * are not kept.
 */
public class UserGroupDao {

  public UserGroupDao(RequestContext context, UserSession session) {
  }

  /** The group with the id in the organisation, null for none. */
  public UserGroup findUserGroup(Long groupId, Long orgId, Connection con) throws SQLException {
    try (PreparedStatement ps = con.prepareStatement("SELECT Name FROM UserGroup WHERE Id = ? AND OrgId = ?")) {
      ps.setLong(1, groupId);
      ps.setLong(2, orgId);
      try (ResultSet rs = ps.executeQuery()) {
        if (!rs.next()) {
          return null;
        }
        UserGroup group = new UserGroup();
        group.setName(rs.getString(1));
        return group;
      }
    }
  }
}
