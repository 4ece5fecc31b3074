package welroren.mobile.bo;

import java.util.Date;

import welroren.secsignerext.BusinessObject;

/**
 * A recorded use of a user identity (table SecSignIDUse), e.g. type 19: a mail was sent to it, or
 * the authentication of a session.
 */
public class SecSignIDUse extends BusinessObject {

  private Long secSignIdId;
  private Long useType;
  private Date useDate;

  public Long getSecSignIdId() {
    return secSignIdId;
  }

  public void setSecSignIdId(Long secSignIdId) {
    this.secSignIdId = secSignIdId;
  }

  public Long getUseType() {
    return useType;
  }

  public void setUseType(Long useType) {
    this.useType = useType;
  }

  public Date getUseDate() {
    return useDate;
  }
}
