package welroren.secsignerext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import welroren.mobile.bo.OidcClient;

/**
 * Reads the registered OpenID Connect clients (table OidcClient) on the caller's connection. The
 * clients belong to no user, so the context and session are not kept.
 */
class OidcClientDao {

  private static final String SELECT =
      "SELECT Id, ClientId, ClientSecret, RedirectUri, AllowedUserId, LdapConnectorId FROM OidcClient WHERE ";

  OidcClientDao(RequestContext context, ServiceFactory session) {
  }

  /** The client with the client id; WorkflowException when there is none. */
  public OidcClient findByClientId(String clientId, Connection conn) throws SQLException, WorkflowException {
    return find("ClientId = ?", clientId, conn);
  }

  /** The client whose allowed user the dashboard user is; WorkflowException when there is none. */
  public OidcClient findByAllowedUserId(long userId, Connection conn) throws SQLException, WorkflowException {
    return find("AllowedUserId = ?", userId, conn);
  }

  private static OidcClient find(String condition, Object value, Connection conn)
      throws SQLException, WorkflowException {
    try (PreparedStatement ps = conn.prepareStatement(SELECT + condition)) {
      ps.setObject(1, value);
      try (ResultSet rs = ps.executeQuery()) {
        if (!rs.next()) {
          throw new WorkflowException("No OpenID Connect client where " + condition.replace("?", String.valueOf(value)));
        }
        return new OidcClient(rs.getLong(1), rs.getString(2), rs.getString(3), rs.getString(4),
            (Long) rs.getObject(5), (Long) rs.getObject(6));
      }
    }
  }
}
