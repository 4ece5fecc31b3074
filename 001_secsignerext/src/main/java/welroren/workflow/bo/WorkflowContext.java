package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;

/**
 * The context a portfolio was started in (table WorkflowContext): the configuration (mail group)
 * its mails use, and its name.
 */
public class WorkflowContext extends BusinessObject {

  private Long orgId;
  private Long configId;
  // --- templates (WorkflowTemplateResource)
  private String name;

  public void setOrgId(Long orgId) {
    this.orgId = orgId;
  }

  public Long getConfigId() {
    return configId;
  }

  // --- templates (WorkflowTemplateResource)

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }
}
