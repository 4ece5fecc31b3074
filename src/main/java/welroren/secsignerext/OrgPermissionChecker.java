package welroren.secsignerext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The rights of organisations (table OrgPermission): an organisation that holds a right has the
 * changes it names approved before they are made. The context and session are not kept.
 */
public class OrgPermissionChecker {

  public OrgPermissionChecker(RequestContext context, ServiceFactory session) {
  }

  public boolean hasOrgPermission(String permission, Long orgId, Connection con) throws SQLException {
    try (PreparedStatement ps = con.prepareStatement("SELECT 1 FROM OrgPermission WHERE OrgId = ? AND Permission = ?")) {
      ps.setLong(1, orgId);
      ps.setString(2, permission);
      try (ResultSet rs = ps.executeQuery()) {
        return rs.next();
      }
    }
  }
}
