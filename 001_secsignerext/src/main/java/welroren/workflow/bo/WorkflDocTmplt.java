package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A document template (table WorkflDocTmplt), attached to the workflow template that starts
 * portfolios with it.
 */
public class WorkflDocTmplt extends BusinessObject {

  private Long workflowId;

  public void setWorkflowId(Long workflowId) {
    this.workflowId = workflowId;
  }
}
