package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.archive.bo.ArchPortfolio;

/**
 * Reads and writes archived portfolios (table ArchPortfolio).
 */
public class ArchPortfolioDao extends BusinessObjectDao {

  public ArchPortfolioDao(RequestContext context, UserSession user) {
    super(context, user);
  }

  /** The portfolio of the id, null for none; a failed read gives 500. */
  public ArchPortfolio findById(Long id, Connection con) throws ApiException {
    ArchPortfolio pattern = new ArchPortfolio();
    pattern.setId(id);
    try {
      return findFirst(pattern, con);
    } catch (SQLException e) {
      throw new ApiException("Cannot read the archived portfolio " + id + ".", 500, e);
    }
  }

  /** Writes the portfolio's set values to its row. */
  public void update(ArchPortfolio portfolio, Connection con) throws WorkflowException, SQLException {
    ArchPortfolio row = new ArchPortfolio();
    row.setId(portfolio.getId());
    try {
      portfolio.update(row, con);
    } catch (DatabaseException e) {
      throw new WorkflowException(e.getMessage(), e);
    }
  }
}
