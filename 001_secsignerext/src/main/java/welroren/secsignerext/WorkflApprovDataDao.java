package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WorkflApprovData;

/**
 * Reads the values of portfolio approvals (table WorkflApprovData).
 */
public class WorkflApprovDataDao extends BusinessObjectDao {

  public WorkflApprovDataDao(RequestContext context, UserSession user) {
    super(context, user);
  }

  /** The values the example selects. */
  public List<WorkflApprovData> findApprovalData(WorkflApprovData pattern, Connection con) throws SQLException {
    return find(pattern, con);
  }
}
