package welroren.mobile.bo;

import java.util.Date;

import welroren.secsignerext.BusinessObject;

/**
 * A use of a SecSign ID (table SecSignIDUse), e.g. the authentication of a session.
 */
public class SecSignIDUse extends BusinessObject {

  private Long secSignIdId;
  private Long useType;
  private Date useDate;

  public Date getUseDate() {
    return useDate;
  }
}
