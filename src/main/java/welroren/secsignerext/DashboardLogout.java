/*
 * Ends the caller's session: initialize, which update also calls, removes the request's
 * ServiceFactory session from the context and logs it. getCookies returns one deleting cookie in
 * every case, so the browser drops its cookie even when no session was found.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * REST rest/login/v1/DashboardLogout: GET or POST ends the session of the cookie and deletes the
 * cookie.
 */
public class DashboardLogout extends RestResourceBase {

  public DashboardLogout(HttpConnection connection, RequestParams params, RequestPath path, Long orgId,
      ServiceFactory serviceFactory) {
    super(connection, params, path, orgId, serviceFactory);
  }

  @Override
  protected Set<Integer> getAllowedStatusIds() {
    return Collections.emptySet();
  }

  @Override
  protected void initialize(RequestContext ctx, Connection dbCn) {
    ServiceFactory session = getServiceFactory();
    if (session != null) {
      ctx.removeSession(session.getSessionId());
      Log.info("User '" + session.getUserName() + "' logged out.");
    }
  }

  @Override
  protected void update(RequestContext ctx, Connection dbCn) {
    // A POST ends the session through the same code as the initialize step.
    initialize(ctx, dbCn);
  }

  @Override
  protected List<Cookie> getCookies() {
    List<Cookie> cookies = new ArrayList<>();
    cookies.add(Cookie.deletion(ServiceFactory.COOKIE_NAME));
    return cookies;
  }
}
