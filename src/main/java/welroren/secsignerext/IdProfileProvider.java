package welroren.secsignerext;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import welroren.user.bo.IdProfile;

/**
 * Finds the profiles of user names for a request, keeping those found.
 */
@ServiceComponent
public class IdProfileProvider {

  @Injectable
  private RequestContext context;

  @Injectable
  private Connection connection;

  private final Map<String, IdProfile> profiles = new HashMap<>();

  /**
   * The profile of the user name (a SecSign ID), null for none.
   *
   * @param useCache true to answer with a profile found before in the request
   */
  public IdProfile getProfileByUserName(String userName, boolean useCache) throws WorkflowException {
    if (useCache && profiles.containsKey(userName)) {
      return profiles.get(userName);
    }
    IdProfile profile = new IdProfileDao(context, null).findByLogin(userName, connection);
    profiles.put(userName, profile);
    return profile;
  }
}
