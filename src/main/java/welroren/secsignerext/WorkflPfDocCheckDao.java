package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WorkflPfDocCheck;

/**
 * Reads the documents that signers must check (table WorkflPfDocCheck).
 */
public class WorkflPfDocCheckDao extends BusinessObjectDao {

  public WorkflPfDocCheckDao(RequestContext context, UserSession user) {
    super(context, user);
  }

  /** The checks that the example selects, by id. */
  public List<WorkflPfDocCheck> findDocChecks(WorkflPfDocCheck pattern, Connection con) throws SQLException {
    pattern.setOrderBy(pattern.idColumn());
    return find(pattern, con);
  }
}
