package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WorkflPfManager;

/**
 * Reads the managers of portfolios (table WorkflPfManager).
 */
public class WorkflPfManagerDao extends BusinessObjectDao {

  public WorkflPfManagerDao(RequestContext context, UserSession user) {
    super(context, user);
  }

  /** The manager rows the example selects. */
  public List<WorkflPfManager> findManagers(WorkflPfManager pattern, Connection con) throws SQLException {
    return find(pattern, con);
  }
}
