package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WorkflNotesHistory;

/**
 * Stores the notes of history rows (table WorkflNotesHistory).
 */
public class WorkflowNotesDao extends BusinessObjectDao {

  public WorkflowNotesDao(RequestContext context, UserSession user) {
    super(context, user);
  }

  /** Inserts the notes row and sets its new id. */
  public void insert(WorkflNotesHistory notes, Connection con) throws DatabaseException, SQLException {
    notes.insert(con);
  }
}
