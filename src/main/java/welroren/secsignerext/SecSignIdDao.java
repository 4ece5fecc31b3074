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

  /**
   * The identity with the name in the realm (organisation).
   *
   * @param mustExist true: WorkflowException when there is no such ID; false: null
   */
  public SecSignID find(String name, Long realmId, boolean mustExist, Connection conn)
      throws SQLException, WorkflowException {
    SecSignID found = findFirst(new SecSignID(null, realmId, name), conn);
    if (found == null && mustExist) {
      throw new WorkflowException("There is no SecSign ID '" + name + "' in realm " + realmId + ".");
    }
    return found;
  }
}
