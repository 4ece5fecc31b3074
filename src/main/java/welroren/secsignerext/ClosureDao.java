package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import welroren.workflow.bo.WorkflPfClosure;

/**
 * Reads the closures of portfolios (table WorkflPfClosure).
 */
public class ClosureDao extends BusinessObjectDao {

  public ClosureDao(RequestContext context, UserSession user) {
    super(context, user);
  }

  /** The portfolio's closures of a withdrawal or of the finish, as asked; none when neither is. */
  public List<WorkflPfClosure> findClosures(Long portfolioId, Boolean withdraw, Boolean finish, Connection con)
      throws SQLException {
    if (!BooleanUtil.isTrue(withdraw) && !BooleanUtil.isTrue(finish)) {
      return new ArrayList<>();
    }
    WorkflPfClosure pattern = new WorkflPfClosure();
    pattern.setPortfolioId(portfolioId);
    if (BooleanUtil.isTrue(withdraw)) {
      pattern.setOnWithdraw(Boolean.TRUE);
    }
    if (BooleanUtil.isTrue(finish)) {
      pattern.setOnFinish(Boolean.TRUE);
    }
    pattern.setOrderBy(pattern.idColumn());
    return find(pattern, con);
  }
}
