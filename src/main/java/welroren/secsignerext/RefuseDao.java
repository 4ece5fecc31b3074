package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WorkflPfRefuse;

/**
 * Reads the refusals of portfolios (table WorkflPfRefuse).
 */
public class RefuseDao extends BusinessObjectDao {

  public RefuseDao(RequestContext context, UserSession user) {
    super(context, user);
  }

  /**
   * The latest refusal of the portfolio: of a first portfolio the one that refused it, of a
   * resubmitted one the refusal it was made for; null for none.
   */
  public WorkflPfRefuse findRefusal(Long portfolioId, boolean firstPortfolio, Connection con) throws SQLException {
    WorkflPfRefuse pattern = new WorkflPfRefuse();
    if (firstPortfolio) {
      pattern.setPortfolioId(portfolioId);
    } else {
      pattern.setNewPortfolioId(portfolioId);
    }
    pattern.setOrderBy(pattern.idColumn() + " DESC");
    return findFirst(pattern, con);
  }
}
