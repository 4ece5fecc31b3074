package welroren.secsignerext;

import java.sql.SQLException;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * Tells of the actions applied to portfolios: the server log and the request's workflow history.
 */
@ServiceComponent
public class WorkflowEvents {

  @Injectable
  private WorkflowHistoryService history;

  public void notifyAction(WorkflPortfolio portfolio, WorkflPfStep step, PortfolioAction action)
      throws WorkflowException, SQLException, ApiException {
    Log.info("Action " + action.getActionId() + " applied to portfolio " + portfolio.getId() + " at step "
        + (step == null ? null : step.getId()) + ".");
    history.recordHistory(portfolio, step, action);
  }
}
