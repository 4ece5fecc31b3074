package welroren.secsignerext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import welroren.mobile.bo.SecSignReqQueueE;

/**
 * Reads and deletes the queued SecSign ID requests (table SecSignReqQueueE) by example, on the
 * caller's connection. The queue belongs to no user, so the context and session are not kept.
 */
class SecSignReqQueueDao {

  SecSignReqQueueDao(RequestContext context, ServiceFactory session) {
  }

  public List<SecSignReqQueueE> find(SecSignReqQueueE condition, Connection conn) throws SQLException {
    List<SecSignReqQueueE> found = new ArrayList<>();
    try (PreparedStatement stmt = condition.prepare(conn,
        "SELECT SecSignReqQueueEID, Type, DateCreated FROM SecSignReqQueueE");
        ResultSet rs = stmt.executeQuery()) {
      while (rs.next()) {
        SecSignReqQueueE row = new SecSignReqQueueE();
        row.setId(rs.getLong(1));
        row.setType(rs.getInt(2));
        row.setDateCreated(rs.getTimestamp(3));
        found.add(row);
      }
    }
    return found;
  }

  /** Deletes the rows that the condition selects and returns their number. */
  public long delete(SecSignReqQueueE condition, Connection conn) throws SQLException {
    try (PreparedStatement stmt = condition.prepare(conn, "DELETE FROM SecSignReqQueueE")) {
      return stmt.executeUpdate();
    }
  }
}
