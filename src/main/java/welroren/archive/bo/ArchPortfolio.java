package welroren.archive.bo;

import java.util.Date;

import welroren.secsignerext.BusinessObject;

/**
 * An archived portfolio (table ArchPortfolio): its organisation and owner, when it was last fetched
 * (fetchValue) and the hash over these values.
 */
public class ArchPortfolio extends BusinessObject {

  private Long orgId;
  private Long ownerId;
  private Date fetchValue;
  private String hash;

  public Long getOrgUnitId() {
    return orgId;
  }

  public Long getOwnerId() {
    return ownerId;
  }

  public void setFetchValue(Date fetchValue) {
    this.fetchValue = fetchValue;
  }

  public void setHash(String hash) {
    this.hash = hash;
  }

  /** The values the hash covers: id, organisation, owner and the time of the last fetch. */
  public String getHashInput() {
    return getId() + "|" + orgId + "|" + ownerId + "|" + (fetchValue == null ? "" : fetchValue.getTime());
  }
}
