package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.SecSignReqQueueE;

/**
 * Reads and deletes the queued SecSign ID requests (table SecSignReqQueueE) by example, on the
 * caller's connection. The queue belongs to no user, so the session is not kept.
 */
class SecSignReqQueueDao extends BusinessObjectDao {

  SecSignReqQueueDao(RequestContext context, ServiceFactory session) {
    super(context, null);
  }

  public List<SecSignReqQueueE> find(SecSignReqQueueE condition, Connection conn) throws SQLException {
    return super.find(condition, conn);
  }

  /** Deletes the rows that the condition selects and returns their number. */
  public long delete(SecSignReqQueueE condition, Connection conn) throws SQLException {
    return condition.delete(conn);
  }
}
