package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserId;

/**
 * The session of a logged-in user: who it is, the organisation and the rights read from the
 * database at login. The client holds its id in the session cookie.
 */
public class ServiceFactory {

  public static final String COOKIE_NAME = "SECSESSIONID";

  private final String sessionId;
  private final long userId;
  private final String userName;
  private final long orgId;
  private final int statusId;
  private final String language;
  private final Set<String> permissions;
  private final boolean restEndpoint;

  /**
   * @param restEndpoint true for a session opened through a REST login
   */
  public ServiceFactory(String sessionId, long userId, String userName, long orgId, int statusId, String language,
      Set<String> permissions, boolean restEndpoint) {
    this.sessionId = sessionId;
    this.userId = userId;
    this.userName = userName;
    this.orgId = orgId;
    this.statusId = statusId;
    this.language = language;
    this.permissions = permissions;
    this.restEndpoint = restEndpoint;
  }

  public String getSessionId() {
    return sessionId;
  }

  public long getUserId() {
    return userId;
  }

  public String getUserName() {
    return userName;
  }

  public long getOrgId() {
    return orgId;
  }

  /** The status of the user's account (1 active, 3/4 locked, 5 blocked, 7 pending). */
  public int getStatusId() {
    return statusId;
  }

  public String getLanguage() {
    return language;
  }

  /** True when the user holds the right, or the right "*" that grants all. */
  public boolean hasPermission(String permission) {
    return permissions.contains(permission) || permissions.contains("*");
  }

  /** True for a session of the REST API, whose unknown URLs are answered as REST errors. */
  public boolean isRestEndpoint() {
    return restEndpoint;
  }

  // --- The members the admin REST resources call on the session (their permissionChecker).

  /** {@link #hasPermission(String)}; the context and connection are not needed. */
  public boolean hasPermission(String permission, RequestContext ctx, Connection con) {
    return hasPermission(permission);
  }

  /** The user of the session with its PIN account (null when it is none), read on the request's connection. */
  public UserId getUser() throws ApiException {
    RequestContext ctx = RequestContext.current();
    Connection con = ctx.get(Connection.class);
    try {
      UserId user = new DeleteUserIdService(ctx, this).findUserId(userId, con);
      if (user != null) {
        user.setPin(new PinAccountService(ctx, this).findPin(userId, user.getOrgId(), con));
      }
      return user;
    } catch (SQLException e) {
      throw new ApiException("Cannot read the user '" + userName + "'.", 500, e);
    }
  }

  /** The SecSign ID of the session's user, null when it has none. */
  public SecSignID getCurrentSecSignId() throws ApiException {
    RequestContext ctx = RequestContext.current();
    try {
      return new SecSignIdDao(ctx, this).findByUserId(userId, ctx.get(Connection.class));
    } catch (SQLException e) {
      throw new ApiException("Cannot read the SecSign ID of user '" + userName + "'.", 500, e);
    }
  }
}
