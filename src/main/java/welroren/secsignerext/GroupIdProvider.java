package welroren.secsignerext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import welroren.mobile.bo.SecSignID;

/**
 * Finds the directory groups (LDAP, Azure AD) of a SecSign ID for a request, from the directory
 * entries the connectors keep (see {@link ExtUserSearchFactory}).
 */
@ServiceComponent
public class GroupIdProvider {

  @Injectable
  private Connection connection;

  /** The ids of the directory groups the SecSign ID is an active member of; none for null. */
  public Set<Long> getGroupIds(SecSignID secSignId) throws SQLException {
    Set<Long> groupIds = new HashSet<>();
    if (secSignId == null) {
      return groupIds;
    }
    try (PreparedStatement ps = connection.prepareStatement("SELECT genericUserGroupId FROM ExtDirEntry"
        + " WHERE LOWER(secSignId) = ? AND active = TRUE AND genericUserGroupId IS NOT NULL")) {
      ps.setString(1, secSignId.getName().toLowerCase());
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          groupIds.add(rs.getLong(1));
        }
      }
    }
    return groupIds;
  }
}
