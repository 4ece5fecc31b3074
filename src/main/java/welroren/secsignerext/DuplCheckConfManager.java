package welroren.secsignerext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import welroren.user.bo.DuplCheckConf;
import welroren.user.bo.DuplCheckItem;

/**
 * Reads and writes the duplicate checks of organisations (tables DuplCheckConf and DuplCheckItem)
 * on the caller's connection; the context and session are not kept.
 */
public class DuplCheckConfManager {

  public DuplCheckConfManager(RequestContext context, ServiceFactory session) {
  }

  /** The organisation's duplicate check with its items, null when it has none. */
  public DuplCheckConf findByOrgId(Long orgId, Connection con) throws SQLException {
    DuplCheckConf conf = null;
    try (PreparedStatement ps = con.prepareStatement("SELECT c.Id, c.ProfileUpdate, i.ColumnName, i.IgnoreNullValues"
        + " FROM DuplCheckConf c LEFT JOIN DuplCheckItem i ON i.DuplCheckConfId = c.Id WHERE c.OrgId = ?")) {
      ps.setLong(1, orgId);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          if (conf == null) {
            conf = new DuplCheckConf();
            conf.setId(rs.getLong(1));
            conf.setOrgId(orgId);
            conf.setProfileUpdate((Boolean) rs.getObject(2));
          }
          if (rs.getString(3) != null) {
            DuplCheckItem item = new DuplCheckItem();
            item.setDuplCheckConfId(conf.getId());
            item.setColumnName(rs.getString(3));
            item.setIgnoreNullValues((Boolean) rs.getObject(4));
            conf.getDuplicateCheckItems().add(item);
          }
        }
      }
    }
    return conf;
  }

  /** Deletes the organisation's duplicate check and its items. */
  public void deleteByOrgId(Long orgId, Connection con) throws SQLException {
    for (String sql : new String[] {
        "DELETE FROM DuplCheckItem WHERE DuplCheckConfId IN (SELECT Id FROM DuplCheckConf WHERE OrgId = ?)",
        "DELETE FROM DuplCheckConf WHERE OrgId = ?"}) {
      try (PreparedStatement ps = con.prepareStatement(sql)) {
        ps.setLong(1, orgId);
        ps.executeUpdate();
      }
    }
  }

  /** Inserts the duplicate check (without items) and sets its new id. */
  public void insert(DuplCheckConf conf, Connection con) throws SQLException, DatabaseException {
    conf.insert(con);
  }
}
