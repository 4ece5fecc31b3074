package welroren.secsignerext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;

/**
 * Reads the profiles of SecSign IDs (table IdProfile) on the caller's connection.
 */
class IdProfileDao {

  IdProfileDao(RequestContext context, ServiceFactory session) {
  }

  /** The profile of the SecSign ID, null when it has none. */
  public IdProfile find(SecSignID secSignID, Connection conn) throws SQLException {
    try (PreparedStatement ps = conn.prepareStatement(
        "SELECT FirstName, LastName, EmailAddress FROM IdProfile WHERE UserId = ?")) {
      ps.setLong(1, secSignID.getId());
      try (ResultSet rs = ps.executeQuery()) {
        return rs.next() ? new IdProfile(rs.getString(1), rs.getString(2), rs.getString(3)) : null;
      }
    }
  }
}
