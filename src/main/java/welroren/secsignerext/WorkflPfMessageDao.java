package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WorkflPfMessage;

/**
 * Reads the messages to the signers of portfolio steps (table WorkflPfMessage).
 */
public class WorkflPfMessageDao extends BusinessObjectDao {

  public WorkflPfMessageDao(RequestContext context, UserSession user) {
    super(context, user);
  }

  /** The messages to the step in the portfolio, by id. */
  public List<WorkflPfMessage> findMessages(Long portfolioId, Long stepId, Connection con) throws SQLException {
    WorkflPfMessage pattern = new WorkflPfMessage();
    pattern.setPortfolioId(portfolioId);
    pattern.setStepId(stepId);
    pattern.setOrderBy(pattern.idColumn());
    return find(pattern, con);
  }
}
