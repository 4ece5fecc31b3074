package welroren.secsignerext;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * Tells of the actions applied to portfolios (the server log).
 */
public class WorkflowEvents {

  public void notifyAction(WorkflPortfolio portfolio, WorkflPfStep step, PortfolioAction action) {
    Log.info("Action " + action.getActionId() + " applied to portfolio " + portfolio.getId() + " at step "
        + (step == null ? null : step.getId()) + ".");
  }
}
