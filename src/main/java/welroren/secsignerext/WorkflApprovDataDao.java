package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

  // --- refusal and invalidation

  /** Inserts the values as the approval's. */
  public void insertEntries(List<WorkflApprovData> entries, Long approvalId, Connection con) throws WorkflowException {
    try {
      for (WorkflApprovData entry : entries) {
        entry.setApprovalId(approvalId);
        entry.insert(con);
      }
    } catch (SQLException | DatabaseException e) {
      throw new WorkflowException("Cannot insert the values of approval " + approvalId + ": " + e.getMessage(), e);
    }
  }

  /** Deletes the approval's values and returns their number. */
  public int deleteEntries(Long approvalId, Connection con) throws SQLException {
    WorkflApprovData pattern = new WorkflApprovData();
    pattern.setApprovalId(approvalId);
    return pattern.delete(con);
  }

  /** The approval's values by name. */
  public Map<String, String> loadEntries(Long approvalId, Connection con) throws SQLException {
    WorkflApprovData pattern = new WorkflApprovData();
    pattern.setApprovalId(approvalId);
    Map<String, String> entries = new HashMap<>();
    for (WorkflApprovData entry : find(pattern, con)) {
      entries.put(entry.getName(), entry.getValue());
    }
    return entries;
  }
}
