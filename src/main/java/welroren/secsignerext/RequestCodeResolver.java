package welroren.secsignerext;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base of the handlers that serve a logged-in user's session; the connection registers the
 * handler in the request context while it is processed. It also maps the names of the legacy
 * 'request' parameter to their request codes. For the OpenID Connect handler it opens and ends
 * sessions, checks dashboard users' credentials (HTTP Basic or parameters), issues authorization
 * codes and sends JSON, redirects and error pages; the realm of a request is the id in its path
 * "oidc/&lt;realm id&gt;/...".
 */
public abstract class RequestCodeResolver extends HttpRequest {

  /** The request names of the legacy API and their codes, named after the parameters each takes. */
  private static final Map<String, Integer> REQUEST_CODES = Map.ofEntries(
      Map.entry("Login", 3000), Map.entry("Logout", 4000),
      Map.entry("CheckSecSignId", 5000), Map.entry("CheckFileSize", 5001),
      Map.entry("GetFolders", 6000), Map.entry("GetFolderContent", 6001), Map.entry("GetFolderInfo", 6002),
      Map.entry("GetFolderTree", 6003), Map.entry("GetTrash", 6004), Map.entry("SetActions", 6005),
      Map.entry("EmptyFolder", 6006), Map.entry("GetDocumentInfo", 6007),
      Map.entry("GetDrafts", 6020), Map.entry("GetDraft", 6021), Map.entry("SaveDraft", 6022),
      Map.entry("DeleteDraft", 6023),
      Map.entry("GetContacts", 6050), Map.entry("AddContact", 6051), Map.entry("DeleteContact", 6052),
      Map.entry("SearchContacts", 6053), Map.entry("SetProfile", 6054), Map.entry("SetSettings", 6055),
      Map.entry("ChangePassword", 6056), Map.entry("GetUserInfo", 6057), Map.entry("GetSettings", 6058),
      Map.entry("GetGroups", 6070), Map.entry("CreateGroup", 6071), Map.entry("DeleteGroup", 6072),
      Map.entry("RenameGroup", 6073), Map.entry("AddGroupMembers", 6074), Map.entry("RemoveGroupMembers", 6075),
      Map.entry("UploadDocument", 6102), Map.entry("UploadAuthDocument", 6103), Map.entry("GetDocument", 6105),
      Map.entry("DeleteDocument", 6106), Map.entry("RestoreDocument", 6107), Map.entry("MoveDocument", 6108),
      Map.entry("CopyDocument", 6109), Map.entry("GetDocumentVersions", 6110), Map.entry("RenameDocument", 6111),
      Map.entry("LockDocument", 6112), Map.entry("UnlockDocument", 6113), Map.entry("SetLabel", 6160),
      Map.entry("CreateFolder", 6200), Map.entry("DeleteFolder", 6201), Map.entry("MoveFolder", 6202),
      Map.entry("CopyFolder", 6203), Map.entry("RenameFolder", 6205),
      Map.entry("SendMessage", 6300), Map.entry("GetMessage", 6301), Map.entry("DeleteMessage", 6302),
      Map.entry("RestoreMessage", 6303), Map.entry("MoveMessage", 6304), Map.entry("CopyMessage", 6305),
      Map.entry("GetNewMessages", 6306), Map.entry("MarkMessage", 6307), Map.entry("GetMessages", 6308),
      Map.entry("Search", 6400),
      Map.entry("GetNotes", 6500), Map.entry("AddNote", 6501), Map.entry("UpdateNote", 6502),
      Map.entry("DeleteNote", 6503),
      Map.entry("CreateSharedAccessLink", 7000), Map.entry("SendSharedAccessLink", 7001),
      Map.entry("DeleteSharedAccessLink", 7002), Map.entry("OpenSharedAccessLink", 7003),
      Map.entry("ShareFolder", 7100), Map.entry("UpdateFolderShare", 7101), Map.entry("GetFolderShares", 7102),
      Map.entry("AnswerInvitation", 7103), Map.entry("RemoveFolderShare", 7104), Map.entry("GetInvitations", 7105),
      Map.entry("GetHistory", 8000), Map.entry("RestoreHistory", 8001), Map.entry("ClearHistory", 8002),
      Map.entry("GetHistoryInfo", 8003),
      Map.entry("RequestAuthSession", 10001), Map.entry("GetAuthSessionState", 10002),
      Map.entry("CancelAuthSession", 10003), Map.entry("ResendActivationMail", 20002),
      Map.entry("UploadEncryptedDocument", 60000), Map.entry("GetEncryptedFolderContent", 60001));

  protected RequestCodeResolver(HttpConnection connection, RequestParams params, RequestPath path, Long orgId,
      ServiceFactory serviceFactory) {
    super(connection, params, path, orgId);
    this.session = serviceFactory;
  }

  /** The request code of a legacy request name; -1 for an unknown name. */
  public static int resolve(String requestName) {
    return REQUEST_CODES.getOrDefault(requestName, -1);
  }

  // --- the OpenID Connect handler's members

  /** True once the answer is JSON. */
  protected boolean jsonContent;
  private ServiceFactory session;
  private final List<Cookie> cookies = new ArrayList<>();

  /** The session of the request's cookie (or the one created for it), null for none. */
  protected ServiceFactory getSession() {
    return session;
  }

  /** The user the request acts for: its session. */
  protected ServiceFactory getActor() {
    return getSession();
  }

  protected Long getRealmId() {
    return Long.valueOf(requestPath.getPath().split("/")[1]);
  }

  /** The realm in which a user's access to a client is checked. */
  protected Long getAccessContext() {
    return getRealmId();
  }

  /**
   * Opens a session of the type for the request; its cookie goes with the answer.
   *
   * @param sessionType 2: an OpenID Connect session, the only type opened here
   */
  protected ServiceFactory createSession(String userName, String language, int sessionType, boolean restEndpoint)
      throws ApiException {
    if (sessionType != 2) {
      throw new ApiException("Sessions of type " + sessionType + " are not opened here.", 400);
    }
    byte[] id = new byte[32];
    RequestContext.getRandom().nextBytes(id);
    session = new OidcSession(HexUtil.encode(id), userName, getRealmId(), language, restEndpoint);
    RequestContext.getInstance().addSession(session);
    cookies.add(new Cookie(ServiceFactory.COOKIE_NAME, session.getSessionId()));
    return session;
  }

  /** Ends the session; its cookie is deleted with the answer. */
  protected void logout(ServiceFactory session, String reason) {
    if (session != null) {
      RequestContext.getInstance().removeSession(session.getSessionId());
      Log.info("Session of '" + session.getUserName() + "' ended" + (reason == null ? "." : ": " + reason));
    }
    this.session = null;
    cookies.add(Cookie.deletion(ServiceFactory.COOKIE_NAME));
  }

  @Override
  protected List<Cookie> getCookies() {
    return new ArrayList<>(cookies);
  }

  protected AuthenticationService getAuthenticationService() {
    return RequestContext.current().getService(AuthenticationService.class);
  }

  /**
   * The id of the dashboard user with the name and password; null when no user has the name and
   * the user is not required.
   *
   * @throws WorkflowException for a wrong password, or an unknown user when one is required
   */
  protected Long authenticateClient(String userName, String password, boolean required) throws WorkflowException {
    RequestContext ctx = RequestContext.getInstance();
    Connection conn = null;
    try {
      conn = ctx.openConnection();
      Long userId = getAuthenticationService().checkPassword(userName, password, conn);
      if (userId == null && required) {
        throw new WorkflowException("There is no user '" + userName + "'.");
      }
      return userId;
    } catch (SQLException e) {
      throw new WorkflowException("Cannot check the user '" + userName + "': " + e.getMessage(), e);
    } finally {
      ctx.closeConnection(conn);
    }
  }

  /** The dashboard user of the HTTP Basic authorization, null without one (WorkflowException when it is required). */
  protected Long getBasicAuthUserId(boolean required) throws WorkflowException {
    String userName = getRequestParams().getUsername();
    if (userName == null) {
      if (required) {
        throw new WorkflowException("The request has no HTTP basic authorization.");
      }
      return null;
    }
    return authenticateClient(userName, getRequestParams().getPassword(), true);
  }

  /** The value of the first of the parameters that the request has, null for none. */
  protected String getFirstParameter(String[] names) {
    for (String name : names) {
      String value = getRequestParams().getStringParameter(name);
      if (value != null) {
        return value;
      }
    }
    return null;
  }

  /**
   * The client's redirect URI with a new authorization code for the user of the session's done
   * log-in, and the client's state; the code is stored in the request's transaction.
   */
  protected String createAuthCodeRedirectUrl(OidcSession oidcSession, Connection dbs) throws OAuthRequestException {
    String user = oidcSession.getAuthenticationSession().getUserName();
    String redirectUri = oidcSession.getOidcClient().getRedirectUri();
    AuthorizationCode code;
    try {
      code = TokenManager.getInstance().createAuthorizationCode(new AccessTokenInfo(user, user,
          oidcSession.getScopes(), oidcSession.getOidcClient().getLdapConnectorId(), oidcSession.getOidcClient(), true,
          null), redirectUri, dbs);
    } catch (SQLException e) {
      throw new OAuthRequestException("Cannot store the authorization code: " + e.getMessage(), 6, redirectUri,
          oidcSession.getState());
    }
    return redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + code.getCode()
        + (oidcSession.getState() == null ? "" : "&state=" + URLEncoder.encode(oidcSession.getState(), StandardCharsets.UTF_8));
  }

  /** Redirects with the status, the headers and the cookies of the request. */
  protected void sendRedirect(String location, int status, List<ResponseHeader> headers) throws IOException {
    List<ResponseHeader> lines = new ArrayList<>();
    lines.add(new ResponseHeader("Location", location));
    if (headers != null) {
      lines.addAll(headers);
    }
    String header = new ResponseBuilder().setStatus(status).setCookies(getCookies()).setExtraHeaders(() -> lines)
        .setContentLength(0).build();
    Log.protocol("Redirecting to '" + location + "' with " + status);
    getConnection().write(header.getBytes(StandardCharsets.ISO_8859_1));
  }

  /** Sends the JSON with status 200. */
  protected void sendJson(String json) {
    sendJsonWithStatus(200, json);
  }

  protected void sendJsonWithStatus(int status, String json) {
    sendContent(status, new HttpResponse(null, "application/json", json.getBytes(StandardCharsets.UTF_8), null, null,
        null), false, true, false);
  }

  /**
   * The HTML error page (400) with the message.
   *
   * @param dbs the request's transaction; the page needs nothing from it
   */
  protected void sendErrorPage(String message, Exception cause, Connection dbs) {
    sendError(400, message, cause == null ? null : cause.toString(), true);
  }

  /** The status with the challenge "WWW-Authenticate: Bearer &lt;challenge&gt;" (RFC 6750 3) and the message. */
  protected void sendAuthenticationError(int status, String message, String challenge) {
    sendResponse(status, message, "WWW-Authenticate: Bearer " + challenge);
  }
}
