package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;

/**
 * An approval that a portfolio waits for (table WorkflPfApproval): the step that asked for it and
 * its type (e.g. 4: invalidation); its data are WorkflApprovData rows.
 */
public class WorkflPfApproval extends BusinessObject {

  private Long workflPortfolioId;
  private Long workflPfStepId;
  private Long approvalType;

  public void setPortfolioId(Long workflPortfolioId) {
    this.workflPortfolioId = workflPortfolioId;
  }

  /** The approval type. */
  public Integer getTypeId() {
    return approvalType == null ? null : approvalType.intValue();
  }

  // --- refusal and invalidation

  public void setStepId(Long workflPfStepId) {
    this.workflPfStepId = workflPfStepId;
  }

  public void setApprovalType(Long approvalType) {
    this.approvalType = approvalType;
  }
}
