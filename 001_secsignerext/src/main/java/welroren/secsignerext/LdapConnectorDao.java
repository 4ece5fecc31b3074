package welroren.secsignerext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads the LDAP directories of the realms (table LdapConnector) on the caller's connection.
 */
class LdapConnectorDao {

  LdapConnectorDao(RequestContext context, ServiceFactory session) {
  }

  /**
   * The directory with the id in the realm.
   *
   * @param mustExist true: WorkflowException when there is none; false: null
   */
  public LdapConnector find(Long id, Long realmId, boolean mustExist, Connection conn)
      throws SQLException, WorkflowException {
    try (PreparedStatement ps = conn.prepareStatement(
        "SELECT Url, BindDn, BindPassword, BaseDn FROM LdapConnector WHERE Id = ? AND RealmId = ?")) {
      ps.setObject(1, id);
      ps.setObject(2, realmId);
      try (ResultSet rs = ps.executeQuery()) {
        if (rs.next()) {
          return new LdapConnector(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4));
        }
      }
    }
    if (mustExist) {
      throw new WorkflowException("There is no LDAP directory " + id + " in realm " + realmId + ".");
    }
    return null;
  }
}
