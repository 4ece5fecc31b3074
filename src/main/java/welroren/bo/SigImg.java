package welroren.bo;

import welroren.secsignerext.BusinessObject;

/**
 * The signature image of a user (table SigImg).
 */
public class SigImg extends BusinessObject {

  private Long userIdId;
  private byte[] image;

  public void setUserIdId(Long userIdId) {
    this.userIdId = userIdId;
  }

  public byte[] getImage() {
    return image;
  }
}
