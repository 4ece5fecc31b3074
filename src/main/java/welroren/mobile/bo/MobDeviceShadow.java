package welroren.mobile.bo;

import java.util.Date;
import java.util.Map;

import welroren.secsignerext.BusinessObject;

/**
 * A change of a mobile device that waits to be approved (table MobDeviceShadow): the device as it
 * is to be, who asked for the change in which organisation, when, and what the change is. A device
 * has at most one waiting change.
 */
public class MobDeviceShadow extends BusinessObject {

  private final transient MobileDevice mobileDevice;
  private Long orgId;
  private Long modifiedBy;
  private Date dateChanged;
  private ActionType actionType;

  public MobDeviceShadow(MobileDevice mobileDevice) {
    this.mobileDevice = mobileDevice;
  }

  /** Table MobDeviceShadow has no id column. */
  @Override
  public String idColumn() {
    return null;
  }

  /** The columns of the change, with those of the device as it is to be (its id as MobileDeviceId). */
  @Override
  public Map<String, Object> columnValues() {
    Map<String, Object> values = super.columnValues();
    values.put("MobileDeviceId", mobileDevice.getId());
    values.put("SecSignIdId", mobileDevice.getSecSignIdId());
    values.put("DeviceIndex", mobileDevice.getDeviceIndex());
    values.put("Enabled", mobileDevice.getEnabled());
    return values;
  }

  public void setOrgId(Long orgId) {
    this.orgId = orgId;
  }

  public void setModifiedBy(Long modifiedBy) {
    this.modifiedBy = modifiedBy;
  }

  public void setDateChanged(Date dateChanged) {
    this.dateChanged = dateChanged;
  }

  public void setActionType(ActionType actionType) {
    this.actionType = actionType;
  }
}
