package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;

/**
 * Which data of the next and previous signers an organisation's history records (table
 * WorkflProtConf); a missing flag is off.
 */
public class WorkflProtConf extends BusinessObject {

  private Long orgId;
  private Boolean logNameAndEmail;
  private Boolean logMobile;
  private Boolean logCompany;
  private Boolean logCertificate;

  public void setOrgId(Long orgId) {
    this.orgId = orgId;
  }

  public Boolean getLogNameAndEmail() {
    return logNameAndEmail;
  }

  public Boolean getLogMobile() {
    return logMobile;
  }

  public Boolean getLogCompany() {
    return logCompany;
  }

  public Boolean getLogCertificate() {
    return logCertificate;
  }
}
