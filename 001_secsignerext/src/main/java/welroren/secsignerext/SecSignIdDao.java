package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.bo.SecSignID;

/**
 * Reads the SecSign IDs of users (table SecSignID).
 */
public class SecSignIdDao extends BusinessObjectDao {

  public SecSignIdDao(RequestContext context, UserSession user) {
    super(context, user);
  }

  /** The SecSign ID of the user, null for none. */
  public SecSignID findByUserId(Long userId, Connection con) throws SQLException {
    SecSignID pattern = new SecSignID();
    pattern.setUserIdId(userId);
    return findFirst(pattern, con);
  }
}
