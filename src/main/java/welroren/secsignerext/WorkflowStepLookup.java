package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WorkflowStep;

/**
 * Finds the steps of workflow templates (table WorkflowStep).
 */
public class WorkflowStepLookup extends BusinessObjectDao {

  public WorkflowStepLookup(RequestContext context, UserSession user) {
    super(context, user);
  }

  /** The first step of the template, null for none. */
  public WorkflowStep findStep(Long templateId, Connection con) throws SQLException {
    WorkflowStep pattern = new WorkflowStep();
    pattern.setWorkflowId(templateId);
    pattern.setOrderBy("stepIndex");
    return findFirst(pattern, con);
  }
}
