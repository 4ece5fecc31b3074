package welroren.secsignerext;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import welroren.workflow.bo.WorkflPortfolio;

/**
 * Reads and updates portfolios (table WorkflPortfolio) by example on the caller's connection.
 */
public class PortfolioUtils extends BusinessObjectDao {

  /** The portfolio status of one that waits for an approval. */
  private static final int WAITING_FOR_APPROVAL = 47;

  private Date modifiedDate;

  public PortfolioUtils(RequestContext context, UserSession user) {
    super(context, user);
  }

  /** The portfolios the example selects. */
  public List<WorkflPortfolio> listPortfolios(WorkflPortfolio pattern, Connection con) throws SQLException {
    return find(pattern, con);
  }

  /** The number of portfolios the example selects. */
  public long countPortfolios(WorkflPortfolio pattern, Connection con) throws SQLException {
    return find(pattern, con).size();
  }

  /** The portfolio of the id, null for none; a failed read gives a WorkflowException. */
  public WorkflPortfolio getPortfolio(Long portfolioId, Connection con) throws WorkflowException {
    WorkflPortfolio pattern = new WorkflPortfolio();
    pattern.setId(portfolioId);
    try {
      return findFirst(pattern, con);
    } catch (SQLException e) {
      throw new WorkflowException("Cannot read the workflow portfolio " + portfolioId + ": " + e.getMessage(), e);
    }
  }

  /** The modification time that {@link #updatePortfolio} writes. */
  public void setModifiedDate(Date modifiedDate) {
    this.modifiedDate = modifiedDate;
  }

  /** Writes the values (see {@link BusinessObject#update}) to the portfolios the condition selects; their number. */
  public long updatePortfolio(WorkflPortfolio values, WorkflPortfolio condition, Connection con)
      throws SQLException, DatabaseException {
    if (modifiedDate != null) {
      values.setModifiedDate(modifiedDate);
    }
    return values.update(condition, con);
  }

  /** True for a portfolio that waits for an approval (status 47). */
  public static boolean hasApprovals(WorkflPortfolio portfolio) {
    return Integer.valueOf(WAITING_FOR_APPROVAL).equals(portfolio.getStatus());
  }

  // --- workflow pages (WorkflowPortfolioPage)

  /** True for a portfolio created but not started (status 1); false for none. */
  public static boolean isNotStarted(WorkflPortfolio portfolio) {
    return portfolio != null && Integer.valueOf(1).equals(portfolio.getStatus());
  }

  // --- refusal and invalidation

  /** A new object with the portfolio's id and columns (not the objects kept with it). */
  public WorkflPortfolio copy(WorkflPortfolio portfolio) {
    WorkflPortfolio copy = new WorkflPortfolio();
    copy.setId(portfolio.getId());
    try {
      for (Field field : WorkflPortfolio.class.getDeclaredFields()) {
        if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())) {
          field.setAccessible(true);
          field.set(copy, field.get(portfolio));
        }
      }
    } catch (IllegalAccessException e) {
      throw new IllegalStateException("Cannot copy the portfolio " + portfolio.getId(), e);
    }
    return copy;
  }
}
