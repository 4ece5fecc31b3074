package welroren.secsignerext;

import java.util.Set;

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
}
