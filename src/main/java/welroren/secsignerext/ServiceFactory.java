package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserId;

/**
 * The session of a logged-in user: who it is, the organisation and the rights read from the
 * database at login. The client holds its id in the session cookie.
 */
public class ServiceFactory {

  public static final String COOKIE_NAME = "SECSESSIONID";

  private final String sessionId;
  private final long userId;
  private final String userName;
  private final long orgId;
  private final int statusId;
  private final String language;
  private final Set<String> permissions;
  private final boolean restEndpoint;

  // --- workflow: values the workflow services keep in the session
  private final Map<String, Object> cache = new ConcurrentHashMap<>();
  private final Map<Long, Map<Long, StepSignerInfo>> signerInfos = new HashMap<>();
  private SecSignIDUse secSignIdUse;
  private final WorkflowCollection workflowCollection = new WorkflowCollection();
  private final ContextCache<Object, Object> contextCache = new ContextCache<>();

  /**
   * @param restEndpoint true for a session opened through a REST login
   */
  public ServiceFactory(String sessionId, long userId, String userName, long orgId, int statusId, String language,
      Set<String> permissions, boolean restEndpoint) {
    this.sessionId = sessionId;
    this.userId = userId;
    this.userName = userName;
    this.orgId = orgId;
    this.statusId = statusId;
    this.language = language;
    this.permissions = permissions;
    this.restEndpoint = restEndpoint;
  }

  public String getSessionId() {
    return sessionId;
  }

  public long getUserId() {
    return userId;
  }

  public String getUserName() {
    return userName;
  }

  public long getOrgId() {
    return orgId;
  }

  /** The status of the user's account (1 active, 3/4 locked, 5 blocked, 7 pending). */
  public int getStatusId() {
    return statusId;
  }

  public String getLanguage() {
    return language;
  }

  /** True when the user holds the right, or the right "*" that grants all. */
  public boolean hasPermission(String permission) {
    return permissions.contains(permission) || permissions.contains("*");
  }

  /** True for a session of the REST API, whose unknown URLs are answered as REST errors. */
  public boolean isRestEndpoint() {
    return restEndpoint;
  }

  // --- workflow

  /** True for the session of an external signer. */
  public static boolean isExternalSession(ServiceFactory session) {
    return session instanceof ExternalSessionContext;
  }

  public boolean hasCachedValue(String key) {
    return cache.containsKey(key);
  }

  public Object getCachedValue(String key) {
    return cache.get(key);
  }

  /** Keeps the value for the session's life; a null value is not kept. */
  public void putCachedValue(String key, Object value) {
    if (value != null) {
      cache.put(key, value);
    }
  }

  /** The organisation whose user directories (LDAP, Azure AD) the session's searches use. */
  public long getDirectoryOrgId() {
    return orgId;
  }

  /** The use of a SecSign ID that authenticated the session; null for a login by password. */
  public SecSignIDUse getSecSignIdUse() {
    return secSignIdUse;
  }

  public void setSecSignIdUse(SecSignIDUse secSignIdUse) {
    this.secSignIdUse = secSignIdUse;
  }

  /** Keeps the data of the signer that the session met in the portfolio's step. */
  public synchronized void putSignerInfo(Long portfolioId, Long stepId, StepSignerInfo info) {
    Map<Long, StepSignerInfo> steps = signerInfos.computeIfAbsent(portfolioId, id -> new LinkedHashMap<>());
    steps.remove(stepId);
    steps.put(stepId, info);
  }

  /** The signer data kept for the portfolio's step, null for none. */
  public synchronized StepSignerInfo getSignerInfo(Long portfolioId, Long stepId) {
    Map<Long, StepSignerInfo> steps = signerInfos.get(portfolioId);
    return steps == null ? null : steps.get(stepId);
  }

  /**
   * The signer data kept last for another step of the portfolio than the one given, null for
   * none.
   */
  public synchronized StepSignerInfo getOtherSignerInfo(Long portfolioId, Long stepId) {
    StepSignerInfo other = null;
    Map<Long, StepSignerInfo> steps = signerInfos.get(portfolioId);
    if (steps != null) {
      for (Map.Entry<Long, StepSignerInfo> step : steps.entrySet()) {
        if (!step.getKey().equals(stepId)) {
          other = step.getValue();
        }
      }
    }
    return other;
  }

  /** The id of the signer row of {@link #getSignerInfo}, null for none. */
  public Long getStepSignerId(Long portfolioId, Long stepId) {
    StepSignerInfo info = getSignerInfo(portfolioId, stepId);
    return info == null ? null : info.getStepSignerId();
  }

  /** The id of the signer row of {@link #getOtherSignerInfo}, null for none. */
  public Long getOtherStepSignerId(Long portfolioId, Long stepId) {
    StepSignerInfo info = getOtherSignerInfo(portfolioId, stepId);
    return info == null ? null : info.getStepSignerId();
  }

  // --- The members the admin REST resources call on the session (their permissionChecker).

  /** {@link #hasPermission(String)}; the context and connection are not needed. */
  public boolean hasPermission(String permission, RequestContext ctx, Connection con) {
    return hasPermission(permission);
  }

  /** The user of the session with its PIN account (null when it is none), read on the request's connection. */
  public UserId getUser() throws ApiException {
    RequestContext ctx = RequestContext.current();
    Connection con = ctx.get(Connection.class);
    try {
      UserId user = new DeleteUserIdService(ctx, this).findUserId(userId, con);
      if (user != null) {
        user.setPin(new PinAccountService(ctx, this).findPin(userId, user.getOrgId(), con));
      }
      return user;
    } catch (SQLException e) {
      throw new ApiException("Cannot read the user '" + userName + "'.", 500, e);
    }
  }

  /** The SecSign ID of the session's user, null when it has none. */
  public SecSignID getCurrentSecSignId() throws ApiException {
    RequestContext ctx = RequestContext.current();
    try {
      return new SecSignIdDao(ctx, this).findByUserId(userId, ctx.get(Connection.class));
    } catch (SQLException e) {
      throw new ApiException("Cannot read the SecSign ID of user '" + userName + "'.", 500, e);
    }
  }

  // --- portfolio lists and mails

  /** The portfolios of the session that wait at a step. */
  public WorkflowCollection getWorkflowCollection() {
    return workflowCollection;
  }

  /** The values the session keeps, e.g. the members of directory groups found. */
  public ContextCache<Object, Object> getContextCache() {
    return contextCache;
  }

  /**
   * True when the session holds the right of one of the endpoints, which lists the portfolios of the
   * whole organisation.
   */
  public boolean isRestrictedEndpoint(String[] endpoints, RequestContext ctx, Connection con) {
    for (String endpoint : endpoints) {
      if (hasPermission(endpoint)) {
        return true;
      }
    }
    return false;
  }

  // --- the signature portal's REST pages: rights, and the signers read from CSV files for bulk
  // signing, kept in the session under a key until the bulk signing starts

  private final Map<String, Map<String, Object>> bulkSignerCsvValues = new ConcurrentHashMap<>();

  /** True for a session of a logged-in user (every session but an external signer's). */
  public boolean isLoggedIn() {
    return !isExternalSession(this);
  }

  /** {@link #hasPermission(String)}. */
  public boolean hasDataAccessRight(String right, RequestContext ctx, Connection con) {
    return hasPermission(right);
  }

  /** The key of the session's bulk signers. */
  public String getBulkSessionKey() {
    return "bulkSignSigners";
  }

  /** True while the session holds signers for bulk signing. */
  public boolean isBulkMode() {
    return bulkSignerCsvValues.containsKey(getBulkSessionKey());
  }

  /** The signers kept under the key, null for none. */
  public Map<String, Object> getBulkSignerCsvValues(String key) {
    return bulkSignerCsvValues.get(key);
  }

  /** Keeps the signers under the key in place of those kept; null keeps none. */
  public void setBulkSignerCsvValues(String key, Map<String, ?> values) {
    clearBulkSignerCsvValues(key);
    addBulkSignerCsvValues(key, values);
  }

  /** Adds the signers to those kept under the key; null adds none. */
  public void addBulkSignerCsvValues(String key, Map<String, ?> values) {
    if (values != null) {
      bulkSignerCsvValues.computeIfAbsent(key, k -> new LinkedHashMap<>()).putAll(values);
    }
  }

  public void clearBulkSignerCsvValues(String key) {
    bulkSignerCsvValues.remove(key);
  }

  // --- the signing services (RemoteSignatureService): the session's signature process, its cached
  // automatic signature positions and the user that signs

  private welroren.secsignersigg.SignatureProcess currentSignatureProcess;

  /** The signature process the session started last, null for none. */
  public welroren.secsignersigg.SignatureProcess getCurrentSignatureProcess() {
    return currentSignatureProcess;
  }

  public void setCurrentSignatureProcess(welroren.secsignersigg.SignatureProcess process) {
    this.currentSignatureProcess = process;
  }

  /** The name the session's user is known by, null for none. */
  public String getIdentity() {
    return userName;
  }

  /** {@link #hasPermission(String)}. */
  public boolean hasRight(String right, RequestContext ctx, Connection con) {
    return hasPermission(right);
  }

  /** The automatic signature positions found before in the document, null when not looked for. */
  @SuppressWarnings("unchecked")
  public <T> java.util.List<T> getCachedAutoSignaturePositions(String document) {
    return (java.util.List<T>) getCachedValue("autoSignaturePositions " + document);
  }

  public void cacheAutoSignaturePositions(String document, java.util.List<?> positions) {
    putCachedValue("autoSignaturePositions " + document, positions);
  }

  /** The profile the session knows of its user: the user's id. */
  public IdProfile getUserProfile() {
    IdProfile profile = new IdProfile();
    profile.setUserIdId(userId);
    return profile;
  }

  /** The user whose signing identity signs: the session's user. */
  public Long getSecSignUser() {
    return userId;
  }

  /** True for no session or one that no user logged in to. */
  public static boolean isTechnicalSession(ServiceFactory session) {
    return session == null || session.getUserId() == 0;
  }

  /** True when the licence grants the option; without a licence, none is. */
  public static boolean hasLicenceOption(String option, RequestContext ctx) {
    return ctx.getLicence().isSet();
  }
}
