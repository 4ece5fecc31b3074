package welroren.secpki.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A remote signature provider of an organisation (table RemoteSigProv): its type (1/2 sign-me, 3/4
 * Swisscom, 5 DocuSign appliance), name, authentication context (ACR), the URL of its service (for
 * DocuSign the appliance's), the signatures it offers and whether it is enabled.
 */
public class RemoteSigProv extends BusinessObject {

  private Long orgId;
  private Long type;
  private String name;
  private String acr;
  private String applianceUrl;
  private Boolean qualified;
  private Boolean advanced;
  private Boolean seal;
  private Boolean simple;
  private Boolean enabled;

  public Long getOrgId() {
    return orgId;
  }

  public void setOrgId(Long orgId) {
    this.orgId = orgId;
  }

  public void setEnabled(Boolean enabled) {
    this.enabled = enabled;
  }

  public Long getType() {
    return type;
  }

  public String getName() {
    return name;
  }

  public String getAcr() {
    return acr;
  }

  public String getApplianceUrl() {
    return applianceUrl;
  }

  public boolean supportsQualified() {
    return Boolean.TRUE.equals(qualified);
  }

  public boolean supportsAdvanced() {
    return Boolean.TRUE.equals(advanced);
  }

  public boolean supportsSeal() {
    return Boolean.TRUE.equals(seal);
  }

  public boolean supportsSimple() {
    return Boolean.TRUE.equals(simple);
  }
}
