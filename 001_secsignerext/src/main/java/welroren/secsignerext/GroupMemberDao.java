package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WorkflowHistory;

/**
 * Stores the history rows of portfolio actions (table WorkflowHistory).
 */
public class GroupMemberDao extends BusinessObjectDao {

  public GroupMemberDao(RequestContext context, UserSession user) {
    super(context, user);
  }

  /** Inserts the history row and sets its new id. */
  public void insert(WorkflowHistory history, Connection con) throws WorkflowException, SQLException {
    try {
      history.insert(con);
    } catch (DatabaseException e) {
      throw new WorkflowException(e.getMessage(), e);
    }
  }
}
