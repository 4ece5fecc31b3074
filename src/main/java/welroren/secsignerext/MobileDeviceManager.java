package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.MobileDevice;

/**
 * Reads and updates the mobile devices (table MobileDevice) by example on the caller's connection:
 * the properties that an example has set must match (see {@link BusinessObject}). The session is
 * not kept.
 */
public class MobileDeviceManager extends BusinessObjectDao {

  public MobileDeviceManager(RequestContext context, ServiceFactory session) {
    super(context, null);
  }

  /** The devices that match the example, by device index. */
  public List<MobileDevice> findByExample(MobileDevice example, Connection con) throws SQLException {
    example.setOrderBy("DeviceIndex");
    return find(example, con);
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
    return findFirst(example, con);
  }

  public long count(MobileDevice example, Connection con) throws SQLException {
    return find(example, con).size();
  }

  /** Sets the properties that newValues sets on the devices that match the example. */
  public void update(MobileDevice newValues, MobileDevice example, Connection con) throws SQLException,
      DatabaseException {
    newValues.update(example, con);
  }
}
