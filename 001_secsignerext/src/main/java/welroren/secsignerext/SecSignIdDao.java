package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.bo.SecSignID;

/**
 * Reads the user identities (table SecSignID) by example on the caller's connection; the session
 * is not kept.
 */
public class SecSignIdDao extends BusinessObjectDao {

  public SecSignIdDao(RequestContext context, ServiceFactory session) {
    super(context, null);
  }

  /** The identity with the id, null for none. */
  public SecSignID findById(Long id, Connection con) throws SQLException {
    SecSignID pattern = new SecSignID();
    pattern.setId(id);
    return findFirst(pattern, con);
  }

  /** The identity with the name, null for none. */
  public SecSignID findByName(String name, Connection con) throws SQLException {
    SecSignID pattern = new SecSignID();
    pattern.setName(name);
    return findFirst(pattern, con);
  }

  /** The identity of the user, null for none. */
  public SecSignID findByUserId(Long userId, Connection con) throws SQLException {
    SecSignID pattern = new SecSignID();
    pattern.setUserIdId(userId);
    return findFirst(pattern, con);
  }
}
