package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * REST rest/login/v1/OIDC: the log-in step of the OpenID Connect authorization code flow, for the
 * browser whose session the authorize endpoint opened (it redirects here with its query). GET
 * starts the log-in and answers the log-in form; a POST of "username" and "password" checks them
 * as DashboardLogin does (table UserAccount), completes the log-in and answers 303 to the realm's
 * authorize-done endpoint, which sends the browser back to the client with a code.
 */
public class OidcLogin extends RestResourceBase {

  private StringBuilder page;
  private String location;

  public OidcLogin(HttpConnection connection, RequestParams params, RequestPath path, Long orgId,
      ServiceFactory serviceFactory) {
    super(connection, params, path, orgId, serviceFactory);
  }

  @Override
  protected Set<Integer> getAllowedStatusIds() {
    return Collections.emptySet();
  }

  private OidcSession getOidcSession() throws ApiException {
    if (!(getServiceFactory() instanceof OidcSession)) {
      throw new ApiException("This browser has no OpenID Connect authorization request.", 400);
    }
    return (OidcSession) getServiceFactory();
  }

  @Override
  protected void initialize(RequestContext ctx, Connection dbCn) throws SQLException, ApiException {
    OidcSession session = getOidcSession();
    session.startAuthentication(ctx.getService(AuthenticationService.class).startSession(dbCn),
        getRequest().getStringParameter("scope"));
    String hint = session.getLoginHint() == null ? "" : StringUtil.escapeHtml(session.getLoginHint());
    page = new StringBuilder("<html><body><form method=\"post\" action=\"/rest/login/v1/OIDC\">"
        + "<input name=\"username\" value=\"" + hint + "\"><input name=\"password\" type=\"password\">"
        + "<button type=\"submit\">Log in</button></form>"
        + "<a href=\"/oidc/" + session.getOrgId() + "/authorize-cancel\">Cancel</a></body></html>");
  }

  @Override
  protected void update(RequestContext ctx, Connection dbCn) throws SQLException, ApiException {
    OidcSession session = getOidcSession();
    AuthenticationSession login = session.getAuthenticationSession();
    if (login == null) {
      throw new ApiException("The log-in has not been started.", 400);
    }
    String userName = getRequest().getStringParameter("username");
    AuthenticationService service = ctx.getService(AuthenticationService.class);
    try {
      if (userName == null || service.checkPassword(userName, getRequest().getStringParameter("password"), dbCn) == null) {
        throw new ApiException("Wrong user name or password.", 401);
      }
    } catch (WorkflowException e) {
      throw new ApiException("Wrong user name or password.", 401);
    }
    service.completeSession(login, userName, dbCn);
    location = "/oidc/" + session.getOrgId() + "/authorize-done";
  }

  @Override
  public StringBuilder getDebugInfo() {
    return page;
  }

  @Override
  public ResponseHandler createResult(RequestContext ctx, Connection dbCn) {
    return location == null ? super.createResult(ctx, dbCn) : new ResponseHandler(303, new StringBuilder(), "text/html");
  }

  @Override
  protected List<ResponseHeader> getExtraHeaders() {
    return location == null ? Collections.emptyList() : List.of(new ResponseHeader("Location", location));
  }
}
