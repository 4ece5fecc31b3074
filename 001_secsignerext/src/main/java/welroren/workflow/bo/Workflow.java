package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A workflow of an organisation (table Workflow), the template its portfolios are made from;
 * deleted ones stay as rows.
 */
public class Workflow extends BusinessObject {

  private Long orgId;
  private Boolean deleted;

  public void setWorkflowId(Long workflowId) {
    setId(workflowId);
  }

  public void setOrgId(Long orgId) {
    this.orgId = orgId;
  }

  public void setDeleted(Boolean deleted) {
    this.deleted = deleted;
  }
}
