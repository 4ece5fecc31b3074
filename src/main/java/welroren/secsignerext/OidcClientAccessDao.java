package welroren.secsignerext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads which SecSign IDs of a realm may log in at an OpenID Connect client with the session they
 * have (table OidcClientAccess), on the caller's connection.
 */
class OidcClientAccessDao {

  OidcClientAccessDao(RequestContext context, ServiceFactory session) {
  }

  /** True when the table lists the SecSign ID of the realm for the client (OidcClient.Id). */
  public boolean isLoginAllowed(long clientId, String secSignId, Long realmId, Connection conn)
      throws WorkflowException {
    try (PreparedStatement ps = conn.prepareStatement(
        "SELECT COUNT(*) FROM OidcClientAccess WHERE ClientId = ? AND RealmId = ? AND SecSignId = ?")) {
      ps.setLong(1, clientId);
      ps.setObject(2, realmId);
      ps.setString(3, secSignId);
      try (ResultSet rs = ps.executeQuery()) {
        rs.next();
        return rs.getLong(1) > 0;
      }
    } catch (SQLException e) {
      throw new WorkflowException("Cannot read the access to OpenID Connect client " + clientId + ": " + e.getMessage(), e);
    }
  }
}
