package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;

/**
 * The refusal of a portfolio (table WorkflPfRefuse): the refused portfolio, the portfolio made
 * to resubmit it (null until it is resubmitted) and what was refused ("docId#|page#|reason").
 */
public class WorkflPfRefuse extends BusinessObject {

  private Long workflPortfolioId;
  private Long newPortfolioId;
  private String refuseInfo;

  public void setPortfolioId(Long workflPortfolioId) {
    this.workflPortfolioId = workflPortfolioId;
  }

  public void setNewPortfolioId(Long newPortfolioId) {
    this.newPortfolioId = newPortfolioId;
  }

  public void setRefuseInfo(String refuseInfo) {
    this.refuseInfo = refuseInfo;
  }
}
