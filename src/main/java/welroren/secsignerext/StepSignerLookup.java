package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflowStep;

/**
 * Finds the signers set in steps of workflow templates (WflPfStepSigner rows of the template step,
 * workflowStepId).
 */
public class StepSignerLookup extends BusinessObjectDao {

  public StepSignerLookup(RequestContext context, UserSession user) {
    super(context, user);
  }

  /** The signers of the template step. */
  public List<WflPfStepSigner> findSigners(WorkflowStep step, Connection con) throws SQLException {
    WflPfStepSigner pattern = new WflPfStepSigner();
    pattern.setWorkflowStepId(step.getId());
    pattern.setOrderBy(pattern.idColumn());
    return find(pattern, con);
  }
}
