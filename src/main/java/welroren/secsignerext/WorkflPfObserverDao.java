package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WorkflPfObserver;

/**
 * Reads the observers of portfolios (table WorkflPfObserver).
 */
public class WorkflPfObserverDao extends BusinessObjectDao {

  public WorkflPfObserverDao(RequestContext context, UserSession user) {
    super(context, user);
  }

  /** The observer rows the example selects. */
  public List<WorkflPfObserver> findObservers(WorkflPfObserver pattern, Connection con) throws SQLException {
    return find(pattern, con);
  }
}
