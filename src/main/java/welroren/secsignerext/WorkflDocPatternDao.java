package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WorkflDocPattern;

/**
 * Reads the document patterns of workflows (table WorkflDocPattern).
 */
public class WorkflDocPatternDao extends BusinessObjectDao {

  public WorkflDocPatternDao(RequestContext context, UserSession user) {
    super(context, user);
  }

  /** The pattern of the id, null for none. */
  public WorkflDocPattern findPattern(Long patternId, Connection con) throws SQLException {
    WorkflDocPattern pattern = new WorkflDocPattern();
    pattern.setId(patternId);
    return findFirst(pattern, con);
  }
}
