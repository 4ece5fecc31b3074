/*
 * Holds one message row: setPortfolioId and setStepId tie it to a portfolio step, while getText
 * and getCreatedBy read back its text and creator's id.
 */
package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A message to the signers of a portfolio step (table WorkflPfMessage).
 */
public class WorkflPfMessage extends BusinessObject {

  private Long workflPortfolioId;
  /**
   * Written only through setStepId; no getter in this class reads it.
   */
  private Long workflPfStepId;
  private String text;
  private Long createdBy;

  public void setPortfolioId(Long workflPortfolioId) {
    this.workflPortfolioId = workflPortfolioId;
  }

  public void setStepId(Long workflPfStepId) {
    this.workflPfStepId = workflPfStepId;
  }

  public String getText() {
    return text;
  }

  public Long getCreatedBy() {
    return createdBy;
  }
}
