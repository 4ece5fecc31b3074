package welroren.secsignerext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

import welroren.mobile.bo.MobDeviceShadow;
import welroren.mobile.bo.MobileDevice;

/**
 * Stores changes of mobile devices that wait for approval (table MobDeviceShadow) on the caller's
 * connection; the context and session are not kept.
 */
public class MobDeviceShadowManager {

  public MobDeviceShadowManager(RequestContext context, ServiceFactory session) {
  }

  /** A waiting change that makes the device as the object is. */
  public MobDeviceShadow createShadow(MobileDevice device) {
    return new MobDeviceShadow(device);
  }

  /**
   * Stores the change. A device that already has a waiting change gives the driver's
   * SQLIntegrityConstraintViolationException.
   */
  public void insert(MobDeviceShadow shadow, Connection con) throws SQLException {
    MobileDevice device = shadow.getMobileDevice();
    try (PreparedStatement ps = con.prepareStatement("INSERT INTO MobDeviceShadow (MobileDeviceId, SecSignIdId, "
        + "DeviceIndex, Enabled, OrgId, ModifiedBy, DateChanged, ActionType) VALUES (?, ?, ?, ?, ?, ?, ?, ?)")) {
      ps.setLong(1, device.getId());
      ps.setLong(2, device.getSecSignIdId());
      ps.setLong(3, device.getDeviceIndex());
      ps.setBoolean(4, device.getEnabled());
      ps.setLong(5, shadow.getOrgId());
      ps.setLong(6, shadow.getModifiedBy());
      ps.setTimestamp(7, new Timestamp(shadow.getDateChanged().getTime()));
      ps.setString(8, shadow.getActionType().name());
      ps.executeUpdate();
    }
  }
}
