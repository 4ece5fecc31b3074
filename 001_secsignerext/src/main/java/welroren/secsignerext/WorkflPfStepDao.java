package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WorkflPfStep;

/**
 * Reads the steps of portfolios (table WorkflPfStep).
 */
public class WorkflPfStepDao extends BusinessObjectDao {

  public WorkflPfStepDao(RequestContext context, UserSession user) {
    super(context, user);
  }

  /** The step of the id, null for none; a failed read gives a WorkflowException. */
  public WorkflPfStep findById(Long stepId, Connection con) throws WorkflowException {
    WorkflPfStep pattern = new WorkflPfStep();
    pattern.setId(stepId);
    try {
      return findFirst(pattern, con);
    } catch (SQLException e) {
      throw new WorkflowException("Cannot read the workflow step " + stepId + ": " + e.getMessage(), e);
    }
  }

  /** The steps of the portfolio, by id. */
  public List<WorkflPfStep> findByPortfolio(Long portfolioId, Connection con) throws SQLException {
    WorkflPfStep pattern = new WorkflPfStep();
    pattern.setPortfolioId(portfolioId);
    pattern.setOrderBy(pattern.idColumn());
    return find(pattern, con);
  }
}
