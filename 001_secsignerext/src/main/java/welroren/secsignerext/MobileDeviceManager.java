package welroren.secsignerext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import welroren.mobile.bo.MobileDevice;

/**
 * Reads and updates the mobile devices (table MobileDevice) by example on the caller's connection:
 * the properties that an example has set must match. The context and session are not kept.
 */
public class MobileDeviceManager {

  private static final String[] COLUMNS = {"Id", "SecSignIdId", "DeviceIndex", "Enabled"};

  public MobileDeviceManager(RequestContext context, ServiceFactory session) {
  }

  private static Object[] values(MobileDevice device) {
    return new Object[] {device.getId(), device.getSecSignIdId(), device.getDeviceIndex(), device.getEnabled()};
  }

  /** "c1 = ? AND c2 = ?" of the columns the object sets (joined by the separator), their values added to params. */
  private static String assignments(MobileDevice device, String separator, List<Object> params) {
    List<String> parts = new ArrayList<>();
    Object[] values = values(device);
    for (int i = 0; i < COLUMNS.length; i++) {
      if (values[i] != null) {
        parts.add(COLUMNS[i] + " = ?");
        params.add(values[i]);
      }
    }
    return parts.isEmpty() ? "1 = 1" : String.join(separator, parts);
  }

  private static PreparedStatement prepare(Connection con, String sql, List<Object> params) throws SQLException {
    PreparedStatement ps = con.prepareStatement(sql);
    for (int i = 0; i < params.size(); i++) {
      ps.setObject(i + 1, params.get(i));
    }
    return ps;
  }

  public List<MobileDevice> findByExample(MobileDevice example, Connection con) throws SQLException {
    List<Object> params = new ArrayList<>();
    String sql = "SELECT Id, SecSignIdId, DeviceIndex, Enabled FROM MobileDevice WHERE "
        + assignments(example, " AND ", params) + " ORDER BY DeviceIndex";
    List<MobileDevice> found = new ArrayList<>();
    try (PreparedStatement ps = prepare(con, sql, params); ResultSet rs = ps.executeQuery()) {
      while (rs.next()) {
        MobileDevice device = new MobileDevice();
        device.setId(rs.getLong(1));
        device.setSecSignIdId(rs.getLong(2));
        device.setDeviceIndex(rs.getLong(3));
        device.setEnabled(rs.getBoolean(4));
        found.add(device);
      }
    }
    return found;
  }

  public List<MobileDevice> findBySecSignId(Long secSignIdId, Connection con) throws SQLException {
    MobileDevice example = new MobileDevice();
    example.setSecSignIdId(secSignIdId);
    return findByExample(example, con);
  }

  /** The device with the id, null for none. */
  public MobileDevice findById(Long id, Connection con) throws SQLException {
    MobileDevice example = new MobileDevice();
    example.setId(id);
    List<MobileDevice> found = findByExample(example, con);
    return found.isEmpty() ? null : found.get(0);
  }

  public long count(MobileDevice example, Connection con) throws SQLException {
    List<Object> params = new ArrayList<>();
    try (PreparedStatement ps = prepare(con, "SELECT COUNT(*) FROM MobileDevice WHERE "
        + assignments(example, " AND ", params), params); ResultSet rs = ps.executeQuery()) {
      rs.next();
      return rs.getLong(1);
    }
  }

  /** Sets the properties that newValues sets on the devices that match the example. */
  public void update(MobileDevice newValues, MobileDevice example, Connection con) throws SQLException {
    List<Object> params = new ArrayList<>();
    String set = assignments(newValues, ", ", params);
    try (PreparedStatement ps = prepare(con, "UPDATE MobileDevice SET " + set + " WHERE "
        + assignments(example, " AND ", params), params)) {
      ps.executeUpdate();
    }
  }
}
