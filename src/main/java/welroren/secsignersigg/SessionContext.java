package welroren.secsignersigg;

import java.sql.Connection;

import welroren.secsignerext.RequestContext;
import welroren.secsignerext.ServiceFactory;

/**
 * The session of the calling thread's request (see {@link ServiceFactory}), for the handlers of this
 * package.
 */
public final class SessionContext {

  private SessionContext() {
  }

  private static ServiceFactory session() {
    return RequestContext.current().get(ServiceFactory.class);
  }

  /** True when a user is logged in and holds the right. */
  public static boolean checkPermission(String permission, RequestContext context, Connection connection) {
    return session() != null && session().hasPermission(permission);
  }

  /** The name of the logged-in user, null without login. */
  public static String getUserName() {
    return session() == null ? null : session().getUserName();
  }

  /** The id of the logged-in user as text, null without login. */
  public static String getUserId() {
    return session() == null ? null : String.valueOf(session().getUserId());
  }
}
