package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * Reads what steps do: the actions, authentication methods and signature approvals of template
 * steps (tables WorkflStepAction, WorkflStepAccess, WorkflSigApproval, first one first), and the
 * step actions of portfolio steps (table WflStepAction: the related, next and previous step,
 * whether it ends the workflow; table WflStepActionCode: the action codes it uses).
 */
public class StepActionDao extends BusinessObjectDao {

  public StepActionDao(RequestContext context, UserSession user) {
    super(context, user);
  }

  /** The action types of the template step. */
  public List<Long> findActionIds(Long templateStepId, Connection con) throws SQLException {
    return findIds("SELECT wflActionTypeId FROM WorkflStepAction WHERE workflowStepId = ? ORDER BY workflStepActionId",
        con, templateStepId);
  }

  /** The authentication methods the template step requires (1 for none). */
  public List<Long> findAuthIds(Long templateStepId, Connection con) throws SQLException {
    return findIds("SELECT accessTypeId FROM WorkflStepAccess WHERE workflowStepId = ? ORDER BY workflStepAccessId",
        con, templateStepId);
  }

  /** The methods that approve a signature in the template step (1 for none). */
  public List<Long> findSigApprovalIds(Long templateStepId, Connection con) throws SQLException {
    return findIds("SELECT accessTypeId FROM WorkflSigApproval WHERE workflowStepId = ? ORDER BY workflSigApprovalId",
        con, templateStepId);
  }

  /** The step related to the step action, null for none. */
  public Long findRelatedStepId(Long actionId, Connection con) throws SQLException {
    return first(findIds("SELECT relatedStepId FROM WflStepAction WHERE wflStepActionId = ? AND relatedStepId IS NOT NULL",
        con, actionId));
  }

  /** The step that follows the step action, null for none. */
  public Long findNextStepId(Long actionId, Connection con) throws SQLException {
    return first(findIds("SELECT nextStepId FROM WflStepAction WHERE wflStepActionId = ? AND nextStepId IS NOT NULL",
        con, actionId));
  }

  /** The step that precedes the step action, null for none. */
  public Long findPrevStepId(Long actionId, Connection con) throws SQLException {
    return first(findIds("SELECT prevStepId FROM WflStepAction WHERE wflStepActionId = ? AND prevStepId IS NOT NULL",
        con, actionId));
  }

  /** True for a step action that ends the workflow; false for none. */
  public boolean isTerminal(Long actionId, Connection con) throws SQLException {
    return !findIds("SELECT wflStepActionId FROM WflStepAction WHERE wflStepActionId = ? AND terminal = TRUE", con,
        actionId).isEmpty();
  }

  /** The action codes the step action uses. */
  public List<Long> findStepActionCodes(Long actionId, Connection con) throws SQLException {
    return findIds("SELECT actionCode FROM WflStepActionCode WHERE wflStepActionId = ?", con, actionId);
  }

  private static Long first(List<Long> ids) {
    return ids.isEmpty() ? null : ids.get(0);
  }

  // --- portfolio lists and mails

  /** The action of the template step (its first action type), null for none. */
  public Long findActionId(Long templateStepId, Connection con) throws SQLException {
    return first(findActionIds(templateStepId, con));
  }
}
