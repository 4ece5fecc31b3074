package welroren.secsignerext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import welroren.workflow.bo.WflActionOption;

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

  // --- the external signer's wizard: the action options of portfolio steps (table
  // WflActionOption); a signer's choice of an access type or action drops the other options

  /** The access types that are OTPs: 2 by SMS, 3 by e-mail. */
  public static final Set<Long> OTP_ACCESS = Set.of(2L, 3L);
  /** The access types by eID. */
  public static final Set<Long> EID_ACCESS = Set.of(6L, 7L);

  /** The action options of the portfolio step, first one first. */
  public List<WflActionOption> findOptions(Long pfStepId, Connection con) throws SQLException {
    WflActionOption pattern = new WflActionOption();
    pattern.setStepId(pfStepId);
    pattern.setOrderBy(pattern.idColumn());
    return find(pattern, con);
  }

  /** Keeps the options of the step with the access type only. */
  public void selectAlternativeAccess(Long pfStepId, Long accessTypeId, Connection con) throws SQLException {
    try (PreparedStatement ps = con.prepareStatement(
        "DELETE FROM WflActionOption WHERE workflPfStepId = ? AND accessTypeId <> ?")) {
      BusinessObject.bind(ps, Arrays.asList(pfStepId, accessTypeId));
      ps.executeUpdate();
    }
  }

  /** Keeps the option of the id, when it has the action type, only. */
  public void selectAlternativeAction(Long pfStepId, Long actionTypeId, Long optionId, Connection con)
      throws SQLException {
    try (PreparedStatement ps = con.prepareStatement("DELETE FROM WflActionOption WHERE workflPfStepId = ? AND"
        + " NOT (wflActionOptionId = ? AND actionTypeId = ?)")) {
      BusinessObject.bind(ps, Arrays.asList(pfStepId, optionId, actionTypeId));
      ps.executeUpdate();
    }
  }

  /** The OTP access type of the step's first option with one, null for none. */
  public Long findOtpType(Long pfStepId, Connection con) throws SQLException {
    return findOptions(pfStepId, con).stream().map(WflActionOption::getAccessTypeId)
        .filter(id -> id != null && OTP_ACCESS.contains(id))
        .findFirst().orElse(null);
  }

  /** The options that name an action type. */
  public static List<WflActionOption> filterActions(List<WflActionOption> options) {
    return options.stream().filter(option -> option.getActionTypeId() != null).collect(Collectors.toList());
  }
}
