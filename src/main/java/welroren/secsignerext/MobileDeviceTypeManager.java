/*
 * Lists every row of MobileDeviceType on the caller's connection, ordered by id, as objects with
 * only the id set; the constructor's arguments are ignored.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import welroren.mobile.bo.MobileDeviceType;

/**
 * Reads the mobile device types (table MobileDeviceType); the context and session are not kept.
 */
public class MobileDeviceTypeManager {

  public MobileDeviceTypeManager(RequestContext context, ServiceFactory session) {
  }

  public List<MobileDeviceType> findAll(Connection con) throws SQLException {
    List<MobileDeviceType> types = new ArrayList<>();
    try (PreparedStatement ps = con.prepareStatement("SELECT Id FROM MobileDeviceType ORDER BY Id");
        ResultSet rs = ps.executeQuery()) {
      while (rs.next()) {
        MobileDeviceType type = new MobileDeviceType();
        // Only the Id column is read, so each type's other properties stay at their defaults; an
        // empty table gives an empty list.
        type.setId(rs.getLong(1));
        types.add(type);
      }
    }
    return types;
  }
}
