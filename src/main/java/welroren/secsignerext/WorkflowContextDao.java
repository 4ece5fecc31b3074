package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WorkflowContext;

/**
 * Reads the contexts portfolios were started in (table WorkflowContext).
 */
public class WorkflowContextDao extends BusinessObjectDao {

  public WorkflowContextDao(RequestContext context, UserSession user) {
    super(context, user);
  }

  /** The context of the id in the organisation, null for none. */
  public WorkflowContext findContext(Long contextId, Long orgId, Connection con) throws SQLException {
    WorkflowContext pattern = new WorkflowContext();
    pattern.setId(contextId);
    pattern.setOrgId(orgId);
    return findFirst(pattern, con);
  }

  // --- templates (WorkflowTemplateResource)

  /** The context of the name in the organisation, null for none. */
  public WorkflowContext findByName(String name, Long orgId, Connection con) throws SQLException {
    WorkflowContext pattern = new WorkflowContext();
    pattern.setName(name);
    pattern.setOrgId(orgId);
    return findFirst(pattern, con);
  }
}
