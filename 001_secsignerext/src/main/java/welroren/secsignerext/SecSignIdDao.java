package welroren.secsignerext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import welroren.mobile.bo.SecSignID;

/**
 * Reads the SecSign IDs (table SecSignID) on the caller's connection; the context and session are
 * not kept.
 */
public class SecSignIdDao {

  public SecSignIdDao(RequestContext context, ServiceFactory session) {
  }

  public SecSignID findById(Long id, Connection con) throws SQLException {
    return find("Id", id, con);
  }

  public SecSignID findByName(String name, Connection con) throws SQLException {
    return find("Name", name, con);
  }

  /** The SecSign ID of the user, null when it has none. */
  public SecSignID findByUserId(Long userId, Connection con) throws SQLException {
    return find("UserIdId", userId, con);
  }

  private SecSignID find(String column, Object value, Connection con) throws SQLException {
    try (PreparedStatement ps = con.prepareStatement("SELECT Id, Name FROM SecSignID WHERE " + column + " = ?")) {
      ps.setObject(1, value);
      try (ResultSet rs = ps.executeQuery()) {
        if (!rs.next()) {
          return null;
        }
        SecSignID secSignId = new SecSignID();
        secSignId.setId(rs.getLong(1));
        secSignId.setName(rs.getString(2));
        return secSignId;
      }
    }
  }
}
