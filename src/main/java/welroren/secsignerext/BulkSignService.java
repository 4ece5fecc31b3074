package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.BulkSignProcess;

/**
 * Starts bulk signing processes (table BulkSignProcess).
 */
public class BulkSignService extends BusinessObjectDao {

  public BulkSignService(RequestContext context, UserSession user) {
    super(context, user);
  }

  /** Stores the new process and returns it with its id. */
  public BulkSignProcess create(BulkSignProcess process, Connection con) throws SQLException, WorkflowException {
    try {
      process.insert(con);
    } catch (DatabaseException e) {
      throw new WorkflowException(e.getMessage(), e);
    }
    return process;
  }
}
