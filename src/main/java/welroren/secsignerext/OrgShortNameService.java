package welroren.secsignerext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads the short names of organisations (table Organization) on the caller's connection; the context and
 * session are not kept.
 */
public class OrgShortNameService {

  public OrgShortNameService(RequestContext context, ServiceFactory session) {
  }

  /** The short name of the organisation, null when it has none. */
  public String getShortName(Connection con, Long orgId) throws SQLException {
    try (PreparedStatement ps = con.prepareStatement("SELECT ShortName FROM Organization WHERE Id = ?")) {
      ps.setLong(1, orgId);
      try (ResultSet rs = ps.executeQuery()) {
        return rs.next() ? rs.getString(1) : null;
      }
    }
  }
}
