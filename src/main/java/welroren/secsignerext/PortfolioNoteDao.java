package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Reads the note address of portfolios (table PortfolioNote): the address that gets a copy of the
 * portfolio's mails.
 */
public class PortfolioNoteDao {

  public PortfolioNoteDao(RequestContext context, UserSession user) {
  }

  /** The portfolio's note address, null for none. */
  public String findByPortfolio(Long portfolioId, Connection con) throws WorkflowException {
    try {
      return DbQuery.first(con, "SELECT emailAddress FROM PortfolioNote WHERE workflPortfolioId = ?",
          rs -> rs.getString(1), portfolioId);
    } catch (SQLException e) {
      throw new WorkflowException("Cannot read the note address of portfolio " + portfolioId + ": " + e.getMessage(), e);
    }
  }
}
