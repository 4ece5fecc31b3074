package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.bo.OidcClient;

/**
 * Reads the registered OpenID Connect clients (table OidcClient) by example on the caller's
 * connection. The clients belong to no user, so the session is not kept.
 */
class OidcClientDao extends BusinessObjectDao {

  OidcClientDao(RequestContext context, ServiceFactory session) {
    super(context, null);
  }

  /** The client with the client id; WorkflowException when there is none. */
  public OidcClient findByClientId(String clientId, Connection conn) throws SQLException, WorkflowException {
    OidcClient pattern = new OidcClient();
    pattern.setClientId(clientId);
    return found(findFirst(pattern, conn), "ClientId = " + clientId);
  }

  /** The client whose allowed user the dashboard user is; WorkflowException when there is none. */
  public OidcClient findByAllowedUserId(long userId, Connection conn) throws SQLException, WorkflowException {
    OidcClient pattern = new OidcClient();
    pattern.setAllowedUserId(userId);
    return found(findFirst(pattern, conn), "AllowedUserId = " + userId);
  }

  private static OidcClient found(OidcClient client, String condition) throws WorkflowException {
    if (client == null) {
      throw new WorkflowException("No OpenID Connect client where " + condition);
    }
    return client;
  }
}
