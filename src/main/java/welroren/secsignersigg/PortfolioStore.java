/*
 * Counts portfolio rows that match an example object by way of the inherited list query.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.secsignerext.RequestContext;
import welroren.secsignerext.UserSession;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * Counts portfolios (table WorkflPortfolio) by example.
 */
public class PortfolioStore extends SignatureStoreBase {

  public PortfolioStore(RequestContext context, UserSession user) {
    super(context, user);
  }

  /**
   * Loads every matching row and returns the size of the list, so a count reads all those rows.
   */
  public long count(WorkflPortfolio example, Connection connection) throws SQLException {
    return list(example, connection).size();
  }
}
