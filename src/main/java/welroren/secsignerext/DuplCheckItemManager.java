package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.user.bo.DuplCheckItem;

/**
 * Writes the profile fields of duplicate checks (table DuplCheckItem) on the caller's connection;
 * the context and session are not kept.
 */
public class DuplCheckItemManager {

  public DuplCheckItemManager(RequestContext context, ServiceFactory session) {
  }

  public void insert(DuplCheckItem item, Connection con) throws SQLException, DatabaseException {
    item.insert(con);
  }
}
