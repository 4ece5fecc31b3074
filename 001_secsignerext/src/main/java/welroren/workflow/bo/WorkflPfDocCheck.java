package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A document that the signer of a portfolio step must check (table WorkflPfDocCheck).
 */
public class WorkflPfDocCheck extends BusinessObject {

  private Long workflPfStepId;
  private Long workflPortfolioId;
  private Long workflDocumentId;

  public void setStepId(Long workflPfStepId) {
    this.workflPfStepId = workflPfStepId;
  }

  public void setPortfolioId(Long workflPortfolioId) {
    this.workflPortfolioId = workflPortfolioId;
  }

  public Long getDocumentId() {
    return workflDocumentId;
  }
}
