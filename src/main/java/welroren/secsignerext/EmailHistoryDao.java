/*
 * Has each history record insert itself on the caller's connection, wrapping SQL and database
 * failures in a WorkflowException that keeps the cause.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WflEmailHistory;

/**
 * Records the mails the workflow sent (table WflEmailHistory).
 */
public class EmailHistoryDao {

  /**
   * The context is not kept, so instances hold no state.
   */
  public EmailHistoryDao(RequestContext context) {
  }

  public void insert(WflEmailHistory history, Connection con) throws WorkflowException {
    try {
      history.insert(con);
    } catch (SQLException | DatabaseException e) {
      throw new WorkflowException("Cannot record the mail history: " + e.getMessage(), e);
    }
  }
}
