package welroren.secsignerext;

import welroren.workflow.bo.WorkflPortfolio;

/**
 * The decline of a portfolio by a signer (status 4), with the reason that the portfolio holds
 * (its comment).
 */
public class DeclineAction extends PortfolioAction {

  /**
   * @param initiator the user who started the portfolio, whom the status mails tell
   */
  public DeclineAction(WorkflPortfolio portfolio, Long initiator) {
    super(4, portfolio.getComment());
  }
}
