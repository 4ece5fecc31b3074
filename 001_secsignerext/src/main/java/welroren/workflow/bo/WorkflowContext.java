package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;

/**
 * The context a portfolio was started in (table WorkflowContext): the configuration (mail group)
 * its mails use.
 */
public class WorkflowContext extends BusinessObject {

  private Long orgId;
  private Long configId;

  public void setOrgId(Long orgId) {
    this.orgId = orgId;
  }

  public Long getConfigId() {
    return configId;
  }
}
