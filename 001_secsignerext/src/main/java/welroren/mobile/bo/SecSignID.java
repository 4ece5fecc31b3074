package welroren.mobile.bo;

import welroren.secsignerext.BusinessObject;

/**
 * The SecSign ID of a user (table SecSignID).
 */
public class SecSignID extends BusinessObject {

  private Long userId;
  private String secSignId;

  public void setUserId(Long userId) {
    this.userId = userId;
  }

  public String getSecSignId() {
    return secSignId;
  }
}
