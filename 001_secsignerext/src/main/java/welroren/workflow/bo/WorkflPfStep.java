package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A step of a workflow portfolio (table WorkflPfStep): its template step, the user who processed
 * it, its step action (see StepActionDao) and note.
 */
public class WorkflPfStep extends BusinessObject {

  private Long workflPortfolioId;
  private Long templateStepId;
  private Long workflowTemplateId;
  private Long processedByUserIdId;
  private Long actionId;
  private String note;

  public Long getPortfolioId() {
    return workflPortfolioId;
  }

  public void setPortfolioId(Long workflPortfolioId) {
    this.workflPortfolioId = workflPortfolioId;
  }

  public Long getTemplateStepId() {
    return templateStepId;
  }

  public Long getWorkflowTemplateId() {
    return workflowTemplateId;
  }

  public Long getProcessedByUserIdId() {
    return processedByUserIdId;
  }

  public Long getActionId() {
    return actionId;
  }

  public String getNote() {
    return note;
  }
}
