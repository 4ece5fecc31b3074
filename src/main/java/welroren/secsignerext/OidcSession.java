package welroren.secsignerext;

import java.util.Collections;

import welroren.mobile.bo.OidcClient;

/**
 * The session of a browser in the OpenID Connect authorization code flow: the client's request
 * (client, state, login hint) and the log-in it leads to. Once the log-in is done, the session's
 * user is the user who logged in.
 */
public class OidcSession extends ServiceFactory {

  private OidcClient client;
  private String state;
  private String loginHint;
  private String scopes;
  private AuthenticationSession authenticationSession;

  public OidcSession(String sessionId, String userName, long orgId, String language, boolean restEndpoint) {
    super(sessionId, 0, userName, orgId, 0, language, Collections.emptySet(), restEndpoint);
  }

  /**
   * Takes the client's authorization request.
   *
   * @param nonce not kept: the tokens carry no nonce
   */
  public void initOidcRequest(String loginHint, String nonce, OidcClient client, String state) {
    this.loginHint = loginHint;
    this.client = client;
    this.state = state;
  }

  public OidcClient getOidcClient() {
    return client;
  }

  public String getState() {
    return state;
  }

  public String getLoginHint() {
    return loginHint;
  }

  /** Starts the log-in for the requested scopes. */
  public void startAuthentication(AuthenticationSession authenticationSession, String scopes) {
    this.authenticationSession = authenticationSession;
    this.scopes = scopes;
  }

  public String getScopes() {
    return scopes;
  }

  public AuthenticationSession getAuthenticationSession() {
    return authenticationSession;
  }

  public void clearAuthenticationSession() {
    authenticationSession = null;
  }

  /** What the session is for, for the log. */
  public String getSessionInfo() {
    return "OpenID Connect client '" + (client == null ? null : client.getClientId()) + "', state '" + state + "'";
  }

  /** The user of the done log-in, else the user the session was opened for. */
  @Override
  public String getUserName() {
    return authenticationSession != null && authenticationSession.getState() == 3
        ? authenticationSession.getUserName() : super.getUserName();
  }

  /**
   * The header that keeps HTTP/1.0 caches from storing a response (RFC 6749 5.1); every response
   * without ETag has "Cache-Control: no-store" already.
   */
  public static ResponseHeader getCacheControlHeader() {
    return new ResponseHeader("Pragma", "no-cache");
  }
}
