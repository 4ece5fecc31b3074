package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.user.bo.IdProfile;

/**
 * Reads the profiles of user names (table IdProfile).
 */
public class IdProfileDao extends BusinessObjectDao {

  public IdProfileDao(RequestContext context, UserSession user) {
    super(context, user);
  }

  /** The profile of the user name (a SecSign ID), null for none. */
  public IdProfile findProfile(String userName, Connection con) throws SQLException {
    IdProfile pattern = new IdProfile();
    pattern.setUserName(userName);
    return findFirst(pattern, con);
  }
}
