package welroren.mobile.bo;

/**
 * A recorded use of a user identity (table SecSignIDUse), e.g. type 19: a mail was sent to it.
 */
public class SecSignIDUse {

  private Long secSignIdId;
  private Long useType;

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
}
