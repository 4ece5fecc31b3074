package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WorkflPfDocAccess;

/**
 * Reads the access of portfolio steps to documents (table WorkflPfDocAccess).
 */
public class WorkflPfDocAccessDao extends BusinessObjectDao {

  public WorkflPfDocAccessDao(RequestContext context, UserSession user) {
    super(context, user);
  }

  /** The access rows that the example selects. */
  public List<WorkflPfDocAccess> findDocAccess(WorkflPfDocAccess pattern, Connection con) throws SQLException {
    return find(pattern, con);
  }
}
