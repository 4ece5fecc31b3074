package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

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
  public void insert(MobDeviceShadow shadow, Connection con) throws SQLException, DatabaseException {
    shadow.insert(con);
  }
}
