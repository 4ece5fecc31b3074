package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WorkflPfApproval;

/**
 * Reads and deletes the approvals that portfolios wait for (table WorkflPfApproval).
 */
public class WorkflPfApprovalDao extends BusinessObjectDao {

  public WorkflPfApprovalDao(RequestContext context, UserSession user) {
    super(context, user);
  }

  /** The approvals the example selects. */
  public List<WorkflPfApproval> findApprovals(WorkflPfApproval pattern, Connection con) throws SQLException {
    return find(pattern, con);
  }

  /** Deletes the portfolio's approvals and returns their number. */
  public long deleteApprovals(Long portfolioId, Connection con) throws SQLException {
    WorkflPfApproval pattern = new WorkflPfApproval();
    pattern.setPortfolioId(portfolioId);
    return pattern.delete(con);
  }

  // --- refusal and invalidation

  /** Inserts the approval; its id is set on it. */
  public void insertApproval(WorkflPfApproval approval, Connection con) throws WorkflowException {
    try {
      approval.insert(con);
    } catch (SQLException | DatabaseException e) {
      throw new WorkflowException("Cannot insert the approval of portfolio: " + e.getMessage(), e);
    }
  }

  /** The portfolio's latest approval, null for none. */
  public WorkflPfApproval findByPortfolioId(Long portfolioId, Connection con) throws SQLException {
    WorkflPfApproval pattern = new WorkflPfApproval();
    pattern.setPortfolioId(portfolioId);
    pattern.setOrderBy(pattern.idColumn() + " DESC");
    return findFirst(pattern, con);
  }
}
