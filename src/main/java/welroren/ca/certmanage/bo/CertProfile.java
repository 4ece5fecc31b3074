package welroren.ca.certmanage.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A certificate profile of an organisation (table CertProfile).
 */
public class CertProfile extends BusinessObject {

  private Long orgId;

  public Long getCertProfileId() {
    return getId();
  }

  public void setOrgId(Long orgId) {
    this.orgId = orgId;
  }
}
