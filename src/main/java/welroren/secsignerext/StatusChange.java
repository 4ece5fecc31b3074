package welroren.secsignerext;

import java.util.Collections;
import java.util.List;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * A change of a portfolio's status by an action at a step, whose closures and status mails follow.
 */
public class StatusChange {

  private final WorkflPortfolio portfolio;
  private final WorkflPfStep step;
  private final PortfolioAction action;

  private StatusChange(WorkflPortfolio portfolio, WorkflPfStep step, PortfolioAction action) {
    this.portfolio = portfolio;
    this.step = step;
    this.action = action;
  }

  /** The change that the action makes. */
  public static List<StatusChange> forStatus(WorkflPortfolio portfolio, WorkflPfStep step, PortfolioAction action) {
    return Collections.singletonList(new StatusChange(portfolio, step, action));
  }

  public WorkflPortfolio getPortfolio() {
    return portfolio;
  }

  public WorkflPfStep getStep() {
    return step;
  }

  public PortfolioAction getAction() {
    return action;
  }
}
