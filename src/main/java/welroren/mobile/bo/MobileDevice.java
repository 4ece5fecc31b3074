package welroren.mobile.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A mobile device of a SecSign ID (table MobileDevice), numbered per ID by its device index, with
 * the name it is shown by.
 */
public class MobileDevice extends BusinessObject {

  private Long secSignIdId;
  private Long deviceIndex;
  private Boolean enabled;
  private String name;

  /** The id column of table MobileDevice. */
  @Override
  public String idColumn() {
    return "Id";
  }

  public Long getSecSignIdId() {
    return secSignIdId;
  }

  public void setSecSignIdId(Long secSignIdId) {
    this.secSignIdId = secSignIdId;
  }

  public Long getDeviceIndex() {
    return deviceIndex;
  }

  public void setDeviceIndex(Long deviceIndex) {
    this.deviceIndex = deviceIndex;
  }

  public Boolean getEnabled() {
    return enabled;
  }

  public void setEnabled(Boolean enabled) {
    this.enabled = enabled;
  }

  public String getName() {
    return name;
  }
}
