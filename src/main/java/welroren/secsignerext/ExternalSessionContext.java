package welroren.secsignerext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import welroren.workflow.bo.WflActionOption;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowContext;

/**
 * The session of an external signer: someone without an account who opened one step of one
 * portfolio through the link mailed to the signer's email address. The user id is negative.
 */
public class ExternalSessionContext extends ServiceFactory {

  private final Long portfolioId;
  private final Long stepId;
  private final String email;
  private final String mobileNumber;

  public ExternalSessionContext(String sessionId, long userId, long orgId, String language, Long portfolioId,
      Long stepId, String email, String mobileNumber) {
    super(sessionId, userId, email, orgId, 1, language, Collections.emptySet(), true);
    this.portfolioId = portfolioId;
    this.stepId = stepId;
    this.email = email;
    this.mobileNumber = mobileNumber;
  }

  /** The portfolio the session may act on. */
  public Long getPortfolioId() {
    return portfolioId;
  }

  /** The step the session may act on. */
  public Long getStepId() {
    return stepId;
  }

  /** The id of the external user (negative). */
  public Long getExternalUserId() {
    return getUserId();
  }

  public String getEmail() {
    return email;
  }

  public String getMobileNumber() {
    return mobileNumber;
  }

  /**
   * The secret of an external signer's link, prefixed with the signer row's id and "-". A signer
   * without a secret gets a new random one, stored in its row.
   */
  public static String buildSecret(WflPfStepSigner signer, RequestContext ctx, Connection con) throws SQLException {
    if (signer.getExtSignerSecret() == null) {
      byte[] secret = new byte[16];
      RequestContext.getRandom().nextBytes(secret);
      try (PreparedStatement ps = con.prepareStatement(
          "UPDATE WflPfStepSigner SET extSignerSecret = ? WHERE wflPfStepSignerId = ?")) {
        ps.setString(1, HexUtil.encode(secret));
        ps.setLong(2, signer.getId());
        ps.executeUpdate();
      }
      signer.setExtSignerSecret(HexUtil.encode(secret));
    }
    return signer.getId() + "-" + signer.getExtSignerSecret();
  }

  // --- the external signer's wizard (SignaturePublicPortal): the secret of the link, the flags
  // and subtasks kept for the session. Every request hides the subtasks (resetSubtasks) and shows
  // again those it adds; a hidden one is kept for reuse.

  private String secret;
  private final Map<String, Object> attributes = new ConcurrentHashMap<>();
  private final Map<String, SubtaskItem> subtasks = new LinkedHashMap<>();
  private final Set<String> removedSubtasks = new HashSet<>();
  private final Map<String, Object> uiSettings = new HashMap<>();
  private final Map<String, String> otpResponses = new HashMap<>();
  private WorkflowContext workflowContext;

  /** The secret of the signer's link ("&lt;signer id&gt;-&lt;its secret&gt;"). */
  public String getSecret() {
    return secret;
  }

  public void setSecret(String secret) {
    this.secret = secret;
  }

  public void setAttribute(String name, Object value) {
    attributes.put(name, value);
  }

  /** True when the attribute is Boolean.TRUE. */
  public boolean isFlagSet(String name) {
    return Boolean.TRUE.equals(attributes.get(name));
  }

  /** The values the pages show of the session: its attributes and the secret. */
  public Map<String, Object> getExtraParams() {
    Map<String, Object> params = new HashMap<>(attributes);
    params.put("secret", secret);
    return params;
  }

  /** The settings of the pages' look. */
  public Map<String, Object> getUiSettings() {
    return uiSettings;
  }

  public WorkflowContext getWorkflowContext() {
    return workflowContext;
  }

  public void setWorkflowContext(WorkflowContext workflowContext) {
    this.workflowContext = workflowContext;
  }

  /** The OTP response given for the portfolio's step, null for none. */
  public String findOtpResponse(Long portfolioId, Long stepId) {
    return otpResponses.get(portfolioId + "/" + stepId);
  }

  /** True when the step gives access by OTP (see StepActionDao#findOtpType) and none was given yet. */
  public boolean requiresOtp(WorkflPortfolio pf, WorkflPfStep step, RequestContext ctx, Connection con)
      throws SQLException {
    return new StepActionDao(ctx, null).findOtpType(step.getId(), con) != null
        && findOtpResponse(pf.getId(), step.getId()) == null;
  }

  /** True when the step gives access by eID (access types 6 and 7). */
  public boolean requiresEid(WorkflPortfolio pf, WorkflPfStep step, RequestContext ctx, Connection con)
      throws SQLException {
    return new StepActionDao(ctx, null).findOptions(step.getId(), con).stream()
        .anyMatch(option -> option.getAccessTypeId() != null && StepActionDao.EID_ACCESS.contains(option.getAccessTypeId()));
  }

  /** Hides all subtasks. */
  public synchronized void resetSubtasks() {
    subtasks.values().forEach(item -> item.setHidden(true));
  }

  /** Shows the subtask in place of a kept one of its name (at that one's place), else at the end. */
  public synchronized void addSubtask(SubtaskItem item) {
    item.setHidden(false);
    subtasks.put(item.getName(), item);
    removedSubtasks.remove(item.getName());
  }

  /** The subtask of the name, hidden or not; null for none. */
  public synchronized SubtaskItem getSubtask(String name) {
    return subtasks.get(name);
  }

  public synchronized boolean hasSubtask(String name) {
    return subtasks.containsKey(name);
  }

  /** Drops the subtask and remembers that it was removed. */
  public synchronized void removeSubtask(String name) {
    subtasks.remove(name);
    removedSubtasks.add(name);
  }

  public synchronized boolean isSubtaskRemoved(String name) {
    return removedSubtasks.contains(name);
  }

  /** True when no shown subtask has the name. */
  public synchronized boolean isSubtaskHidden(String name) {
    SubtaskItem item = subtasks.get(name);
    return item == null || item.isHidden();
  }

  /** The shown subtasks in their order. */
  public synchronized List<SubtaskItem> getSubtasks() {
    List<SubtaskItem> shown = new ArrayList<>();
    subtasks.values().stream().filter(item -> !item.isHidden()).forEach(shown::add);
    return shown;
  }

  /** The first shown subtask; null for none. */
  public SubtaskItem getFirstSubtask() {
    List<SubtaskItem> shown = getSubtasks();
    return shown.isEmpty() ? null : shown.get(0);
  }

  // --- the signing services (RemoteSignatureService): the remote signature the signer may give

  /**
   * The action type of the remote signature the signer's step asks for (8 advanced, 9 qualified,
   * 17 seal, 18 simple): that of the step's first action option, as the portal shows it; null when
   * the step has none.
   */
  public Long getAllowedProviderTypes(Connection connection) throws SQLException {
    List<WflActionOption> options = StepActionDao.filterActions(
        new StepActionDao(RequestContext.getInstance(), null).findOptions(stepId, connection));
    return options.isEmpty() ? null : options.get(0).getActionTypeId();
  }
}
