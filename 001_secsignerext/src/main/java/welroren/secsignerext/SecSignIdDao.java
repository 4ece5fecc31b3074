package welroren.secsignerext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import welroren.mobile.bo.SecSignID;

/**
 * Finds SecSign IDs: the accounts of table UserAccount, by name and realm (OrgId), on the caller's
 * connection.
 */
class SecSignIdDao {

  SecSignIdDao(RequestContext context, ServiceFactory session) {
  }

  /**
   * @param mustExist true: WorkflowException when there is no such ID; false: null
   */
  public SecSignID find(String name, Long realmId, boolean mustExist, Connection conn)
      throws SQLException, WorkflowException {
    try (PreparedStatement ps = conn.prepareStatement("SELECT Id FROM UserAccount WHERE UserName = ? AND OrgId = ?")) {
      ps.setString(1, name);
      ps.setObject(2, realmId);
      try (ResultSet rs = ps.executeQuery()) {
        if (rs.next()) {
          return new SecSignID(rs.getLong(1));
        }
      }
    }
    if (mustExist) {
      throw new WorkflowException("There is no SecSign ID '" + name + "' in realm " + realmId + ".");
    }
    return null;
  }
}
