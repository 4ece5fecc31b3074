package welroren.secsignerext;

import java.util.Set;

/**
 * The session of a user who signed in through Azure AD: it reaches the tenant's directory for user
 * profiles and group members.
 */
public class AzureServiceFactory extends ServiceFactory {

  private final AzureUserLookup userLookup;

  public AzureServiceFactory(String sessionId, long userId, String userName, long orgId, int statusId,
      String language, Set<String> permissions, AzureUserLookup userLookup) {
    super(sessionId, userId, userName, orgId, statusId, language, permissions, true);
    this.userLookup = userLookup;
  }

  /** The settings of the Azure sign-in (see {@link PoolSettings#isEnhancedUserNameHandling()}). */
  public PoolSettings getAzureSettings() {
    return RequestContext.getInstance().getSettings();
  }

  public AzureUserLookup getUserLookup() {
    return userLookup;
  }
}
