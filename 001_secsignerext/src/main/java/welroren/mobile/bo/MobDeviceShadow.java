package welroren.mobile.bo;

import java.util.Date;

/**
 * A change of a mobile device that waits to be approved (table MobDeviceShadow): the device as it
 * is to be, who asked for the change in which organisation, when, and what the change is. A device
 * has at most one waiting change.
 */
public class MobDeviceShadow {

  private final MobileDevice mobileDevice;
  private Long orgId;
  private Long modifiedBy;
  private Date dateChanged;
  private ActionType actionType;

  public MobDeviceShadow(MobileDevice mobileDevice) {
    this.mobileDevice = mobileDevice;
  }

  public MobileDevice getMobileDevice() {
    return mobileDevice;
  }

  public Long getOrgId() {
    return orgId;
  }

  public void setOrgId(Long orgId) {
    this.orgId = orgId;
  }

  public Long getModifiedBy() {
    return modifiedBy;
  }

  public void setModifiedBy(Long modifiedBy) {
    this.modifiedBy = modifiedBy;
  }

  public Date getDateChanged() {
    return dateChanged;
  }

  public void setDateChanged(Date dateChanged) {
    this.dateChanged = dateChanged;
  }

  public ActionType getActionType() {
    return actionType;
  }

  public void setActionType(ActionType actionType) {
    this.actionType = actionType;
  }
}
