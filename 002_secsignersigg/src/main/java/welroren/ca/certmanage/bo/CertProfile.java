package welroren.ca.certmanage.bo;

import welroren.secsignersigg.Criteria;

/**
 * A certificate profile of an organisation (table CertProfile).
 */
public class CertProfile extends Criteria {

  public CertProfile() {
    super("CertProfile");
  }

  public Long getCertProfileId() {
    return (Long) get("CertProfileId");
  }

  public void setOrgId(Long orgId) {
    set("OrgId", orgId);
  }
}
