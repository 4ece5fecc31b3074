package welroren.secsignerext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import welroren.user.bo.DuplCheckItem;

/**
 * Writes the profile fields of duplicate checks (table DuplCheckItem) on the caller's connection;
 * the context and session are not kept.
 */
public class DuplCheckItemManager {

  public DuplCheckItemManager(RequestContext context, ServiceFactory session) {
  }

  public void insert(DuplCheckItem item, Connection con) throws SQLException {
    try (PreparedStatement ps = con.prepareStatement(
        "INSERT INTO DuplCheckItem (DuplCheckConfId, ColumnName, IgnoreNullValues) VALUES (?, ?, ?)")) {
      ps.setLong(1, item.getDuplCheckConfId());
      ps.setString(2, item.getColumnName());
      ps.setObject(3, item.getIgnoreNullValues(), java.sql.Types.BOOLEAN);
      ps.executeUpdate();
    }
  }
}
