package welroren.secsignerext;

import welroren.workflow.bo.WorkflPortfolio;

/**
 * The cancellation of a portfolio without the signer's decline (status 19), with the reason that
 * the portfolio holds (its comment).
 */
public class RejectAction extends PortfolioAction {

  /**
   * @param initiator the user who started the portfolio, whom the status mails tell
   */
  public RejectAction(WorkflPortfolio portfolio, Long initiator) {
    super(19, portfolio.getComment());
  }
}
