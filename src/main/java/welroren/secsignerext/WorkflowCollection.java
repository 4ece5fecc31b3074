package welroren.secsignerext;

import java.sql.Connection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * The portfolios of a session that wait at a step, by portfolio id: the step each was last listed
 * at for signing.
 */
public class WorkflowCollection {

  private final Map<Long, Long> steps = new ConcurrentHashMap<>();

  /** Keeps the portfolio at the step. */
  public void assign(WorkflPortfolio portfolio, WorkflPfStep step, RequestContext ctx, Connection con) {
    steps.put(portfolio.getId(), step.getId());
  }

  /** Drops the portfolio when it is kept at the step. */
  public void removeEntry(Long portfolioId, Long stepId) {
    steps.remove(portfolioId, stepId);
  }
}
