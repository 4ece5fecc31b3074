package welroren.secsignerext;

import welroren.user.bo.UserId;

/**
 * The rights of the request's user.
 */
public final class PermissionChecker {

  private PermissionChecker() {
  }

  /** The user of the request's session; null without one. */
  public static UserId getLoggedInUserId() {
    ServiceFactory session = RequestContext.current().get(ServiceFactory.class);
    return session == null ? null : new UserId(session.getUserId(), session.getOrgId());
  }
}
