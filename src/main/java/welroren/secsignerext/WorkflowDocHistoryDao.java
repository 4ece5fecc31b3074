package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WorkflDocHistory;

/**
 * Stores the documents of history rows (table WorkflDocHistory).
 */
public class WorkflowDocHistoryDao extends BusinessObjectDao {

  public WorkflowDocHistoryDao(RequestContext context, UserSession user) {
    super(context, user);
  }

  /** Inserts the document row and sets its new id. */
  public void insert(WorkflDocHistory document, Connection con) throws DatabaseException, SQLException {
    document.insert(con);
  }
}
