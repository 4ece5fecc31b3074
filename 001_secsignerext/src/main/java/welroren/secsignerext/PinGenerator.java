package welroren.secsignerext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.SecSignID;

/**
 * The service of the mobile devices of SecSign IDs (table MobileDevice).
 */
public class PinGenerator {

  /**
   * The devices of the SecSign ID, on the caller's connection.
   *
   * @param deviceId only the device with this id; null for all
   */
  public MobileDevice[] getMobileDevices(SecSignID secSignID, Long deviceId, Connection conn) throws SQLException {
    List<MobileDevice> devices = new ArrayList<>();
    try (PreparedStatement ps = conn.prepareStatement("SELECT Id, Name FROM MobileDevice WHERE UserId = ?"
        + (deviceId == null ? "" : " AND Id = ?") + " ORDER BY Id")) {
      ps.setLong(1, secSignID.getId());
      if (deviceId != null) {
        ps.setLong(2, deviceId);
      }
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          devices.add(new MobileDevice(rs.getLong(1), rs.getString(2)));
        }
      }
    }
    return devices.toArray(new MobileDevice[0]);
  }
}
