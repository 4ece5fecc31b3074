package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;


import welroren.user.bo.IdProfile;
import welroren.user.bo.UserId;
import welroren.workflow.bo.WflActionOption;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPfRefuse;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflTmpltMember;
import welroren.workflow.bo.Workflow;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowContext;

/**
 * Base of the pages of the signature portal, and of the resources that answer with page data. It
 * runs on {@link RestResourceBase} (one transaction, the account status of the session checked
 * against {@link #getWorkflowIds()}): a GET loads the page's data into {@link #pageData}
 * ({@link #loadPageState}), a POST changes data ({@link #loadWorkflowList}), a DELETE deletes
 * ({@link #deleteWorkflows}). The answer to an HTML request is the page of
 * {@link #getPageTemplate()} with its placeholders %KEY% filled from the page data; otherwise, and
 * for a page without template, the page data as JSON.
 * <p>
 * A public page ({@link #isPublic()}: the external signers' wizard) needs no login; its GET runs
 * {@link #process} and its answer is {@link #renderPage()}.
 * <p>
 * A parameter is read by its name from the path ("WorkflowPortfolio/pid/12" has pid 12) or from
 * the request data (query, form or JSON body); the path ids after the name of the page or resource
 * by their index ({@link #getParamAt}).
 */
public abstract class SignaturePortalBase extends RestResourceBase {

  /** Account statuses that may use the pages: active users. */
  protected static final Set<Integer> workflowIds = statusIdsBasic;

  /** The right to start a workflow, which a page in start mode needs. */
  private static final String START_PERMISSION = "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.startWorkflow";

  private static final WorkflowCache cache = new WorkflowCache();

  /** What the page shows or the resource answers; its keys are the placeholders of the page. */
  protected Map<String, Object> pageData = new LinkedHashMap<>();

  private Map<String, Object> requestData;

  /** The right on the portfolio that the last portfolio check found. */
  private String permission;

  protected SignaturePortalBase(HttpConnection connection, RequestParams params, RequestPath path, Long orgId,
      ServiceFactory serviceFactory) {
    super(connection, params, path, orgId, serviceFactory);
    this.session = serviceFactory instanceof ExternalSessionContext ? (ExternalSessionContext) serviceFactory : null;
  }

  // --- hooks

  /** Loads what a GET answers into {@link #pageData}; by default nothing. */
  protected void loadPageState(RequestContext ctx, Connection con) throws SQLException, WorkflowException, ApiException {
  }

  /** Carries out a POST; by default 405. */
  protected void loadWorkflowList(RequestContext ctx, Connection con) throws SQLException, WorkflowException, ApiException {
    throw unsupportedOperation();
  }

  /** Carries out a DELETE; by default 405. */
  protected void deleteWorkflows(RequestContext ctx, Connection con) throws SQLException, WorkflowException, ApiException {
    throw unsupportedOperation();
  }

  /** The page with its blocks chosen, its placeholders still open; null for data only. */
  public StringBuilder getPageTemplate() {
    return null;
  }

  /** The account statuses allowed; by default active users. */
  protected Set<Integer> getWorkflowIds() {
    return workflowIds;
  }

  @Override
  protected Set<Integer> getAllowedStatusIds() {
    return isPublic() ? Collections.emptySet() : getWorkflowIds();
  }

  @Override
  protected void doGet(RequestContext ctx, Connection con) throws SQLException, WorkflowException, ApiException {
    if (isPublic()) {
      process(ctx, con);
    } else {
      loadPageState(ctx, con);
    }
  }

  @Override
  protected void doPost(RequestContext ctx, Connection con) throws SQLException, WorkflowException, ApiException {
    loadWorkflowList(ctx, con);
  }

  @Override
  protected void doDelete(RequestContext ctx, Connection con) throws SQLException, WorkflowException, ApiException {
    deleteWorkflows(ctx, con);
  }

  @Override
  public StringBuilder buildResponse() {
    StringBuilder rendered = isHtml() ? renderPage() : null;
    if (rendered != null) {
      return rendered;
    }
    StringBuilder page = isHtml() ? getPageTemplate() : null;
    if (page == null) {
      return serializeResponse(pageData, null, true);
    }
    StringUtil.replacePlaceholders(page, prepareDetails(pageData), true);
    return page;
  }

  /** The first of the pages under www/secsignid/ that exists; empty for none. */
  protected StringBuilder getTemplate(String[] names) {
    for (String name : names) {
      StringBuilder page = loadResource(name);
      if (page.length() > 0) {
        return page;
      }
    }
    return new StringBuilder();
  }

  // --- parameters

  /** The request's data (see {@link RequestContext#getRequestData}), read once. */
  protected Map<String, Object> getRequestData() {
    if (requestData == null) {
      requestData = RequestContext.current().getRequestData();
    }
    return requestData;
  }

  /** The value in the path after the name, else the request data's text (the first of a list); null when not given. */
  protected String getParameter(String name) {
    if (getPathParam(name) != null) {
      return getPathParam(name);
    }
    if (getRequestData().get(name) instanceof String) {
      return (String) getRequestData().get(name);
    }
    List<String> values = getStringListParameter(name);
    return values == null || values.isEmpty() ? null : values.get(0);
  }

  /** The first of the parameters given: in the path after its name, else in the request data. */
  protected String getFirstParameter(String... names) {
    for (String name : names) {
      String value = getPathParam(name) != null ? getPathParam(name) : getParameter(name);
      if (value != null) {
        return value;
      }
    }
    return null;
  }

  /** True when one of the names is a segment of the path or a key of the request data. */
  protected boolean hasParameter(String[] names) {
    return hasPathParam(names) || Arrays.stream(names).anyMatch(getRequestData()::containsKey);
  }

  protected boolean containsParameter(String name) {
    return getRequestData().containsKey(name);
  }

  /**
   * The request data's values: a list, repeated values, or a text of values separated by commas
   * (in brackets or not); null when not given.
   */
  protected List<String> getStringListParameter(String name) {
    Object value = getRequestData().get(name);
    if (value == null) {
      return null;
    }
    List<String> values = new ArrayList<>();
    if (value instanceof List || value instanceof String[]) {
      for (Object v : value instanceof List ? (List<?>) value : Arrays.asList((String[]) value)) {
        values.add(String.valueOf(v));
      }
    } else {
      for (String v : String.valueOf(value).replaceAll("^\\s*\\[|\\]\\s*$", "").split(",")) {
        if (!v.isBlank()) {
          values.add(v.trim().replaceAll("^\"|\"$", ""));
        }
      }
    }
    return values;
  }

  /** The request data's values as numbers (see {@link #getStringListParameter}); empty when not given. */
  protected List<Long> getListParameter(String name) {
    List<Long> ids = new ArrayList<>();
    List<String> values = getStringListParameter(name);
    if (values != null) {
      values.forEach(value -> ids.add(Long.valueOf(value)));
    }
    return ids;
  }

  /** The path segment after the name of the page or resource at the index. */
  protected String getParamAt(int index) {
    return getPathParameter(index);
  }

  protected Long getLongParameter(int index) {
    return getPathParameterAsLong(index);
  }

  /** The path segment at the index as numbers separated by commas; null when it is none. */
  protected Long[] getIds(int index) {
    try {
      return getPathParameterAsLongArray(index);
    } catch (NumberFormatException e) {
      return null;
    }
  }

  protected boolean isSingle() {
    return isSingleResource();
  }

  // --- the session and the database

  /** The connection of the client, with which the DAOs are created. */
  protected UserSession getDataSource() {
    return getConnection();
  }

  /** The organisation of the session's user, whose workflows the pages show. */
  protected Long getAccountId() {
    return permissionChecker.getOrgId();
  }

  /** The workflows read, by organisation; a write of workflows invalidates the organisation's. */
  protected WorkflowCache getCache() {
    return cache;
  }

  /** The workflow (template) of the id in the organisation, deleted ones too; null for none. */
  protected Workflow getWorkflow(Long id, RequestContext ctx, Connection con) throws SQLException {
    Long accountId = getAccountId();
    Workflow workflow = cache.get(accountId, id);
    if (workflow == null) {
      Workflow pattern = new Workflow();
      pattern.setId(id);
      pattern.setOrgId(accountId);
      List<Workflow> found = new PermalinkService(ctx, getDataSource()).find(pattern, con);
      workflow = found.isEmpty() ? null : found.get(0);
      if (workflow != null) {
        cache.put(accountId, workflow);
      }
    }
    return workflow;
  }

  /** The workflow configuration of the organisation. */
  protected WorkflowConf getWorkflowConf(Long accountId, RequestContext ctx, Connection con) throws SQLException {
    return ctx.getService(WorkflowConfigProvider.class).getConfig(accountId);
  }

  /** The context of the id in the organisation, null for none. */
  protected WorkflowContext getContext(Long id, RequestContext ctx, Connection con) throws SQLException {
    return new WorkflowContextDao(ctx, getDataSource()).findContext(id, getAccountId(), con);
  }

  /** The portfolio of the id in the organisation: 404 when there is none, 403 for another's. */
  protected WorkflPortfolio getPortfolio(Long id, RequestContext ctx, Connection con) throws SQLException, ApiException {
    return ctx.getPortfolioService().getPortfolio(id);
  }

  protected WorkflPfStep getPortfolioStep(Long stepId, RequestContext ctx, Connection con)
      throws SQLException, ApiException {
    return ctx.getStepManager().getPfStepById(stepId);
  }

  // --- rights

  /** 403 unless the session holds the right. */
  protected void checkPermission(String permission, RequestContext ctx, Connection con) throws ApiException {
    checkAnyPermission(new String[] {permission}, ctx, con);
  }

  /** 403 unless the session holds one of the rights. */
  protected void checkAnyPermission(String[] permissions, RequestContext ctx, Connection con) throws ApiException {
    for (String right : permissions) {
      if (permissionChecker.hasPermission(right, ctx, con)) {
        return;
      }
    }
    throw new ApiException("The user '" + permissionChecker.getUserName() + "' holds none of the rights "
        + Arrays.toString(permissions) + ".", 403);
  }

  /**
   * 404 unless the template of the id is one of the organisation's; 403 unless the session's user
   * created it, holds the right (when it suffices), or is one of its users (asUser) or editors
   * (asEditor), named as a user.
   */
  protected void checkTemplatePermission(Long templateId, String permission, boolean rightSuffices, boolean asUser,
      boolean asEditor, RequestContext ctx, Connection con) throws SQLException, ApiException {
    Workflow template = getWorkflow(templateId, ctx, con);
    if (template == null) {
      throw notFound("workflow template", templateId);
    }
    if (rightSuffices && permissionChecker.hasPermission(permission, ctx, con)
        || Long.valueOf(permissionChecker.getUserId()).equals(template.getCreatedBy())
        || asUser && isTemplateMember(templateId, WorkflTmpltMember.USER, ctx, con)
        || asEditor && isTemplateMember(templateId, WorkflTmpltMember.EDITOR, ctx, con)) {
      return;
    }
    throw new ApiException("The user '" + permissionChecker.getUserName() + "' may not use the workflow template "
        + templateId + " (" + permission + ").", 403);
  }

  private boolean isTemplateMember(Long templateId, String role, RequestContext ctx, Connection con)
      throws SQLException {
    WorkflTmpltMember pattern = new WorkflTmpltMember(templateId, role);
    pattern.setUserType("user");
    pattern.setName(permissionChecker.getUserName());
    return !new PermalinkService(ctx, getDataSource()).findMembers(pattern, con).isEmpty();
  }

  /**
   * True when the session holds the right, or its user created, started or owns the portfolio.
   */
  protected boolean hasPortfolioPermission(WorkflPortfolio pf, String permission, RequestContext ctx, Connection con) {
    Long userId = permissionChecker.getUserId();
    return permissionChecker.hasPermission(permission, ctx, con) || userId.equals(pf.getCreatedBy())
        || userId.equals(pf.getStartedBy()) || userId.equals(pf.getOwnerId());
  }

  /**
   * 403 unless the session has the right on the portfolio ({@link #hasPortfolioPermission}), its
   * user manages (asManager) or observes it (asObserver), or, with a step, may act in the step.
   * The right found is kept with the portfolio and is the page's {@link #getPermission()}.
   */
  protected void checkPortfolioPermission(WorkflPortfolio pf, Long stepId, String permission, boolean asObserver,
      boolean asManager, RequestContext ctx, Connection con) throws SQLException, WorkflowException, ApiException {
    Long userId = permissionChecker.getUserId();
    if (!hasPortfolioPermission(pf, permission, ctx, con)
        && !((WorkflowPortfolioListService) ctx.getPortfolioService()).isUserPortfolioManagerOrObserver(pf, userId,
            asManager, asObserver)
        && !(stepId != null && ctx.getStepManager().isStepAllowed(pf, userId, getPortfolioStep(stepId, ctx, con)))) {
      throw new ApiException("The user '" + permissionChecker.getUserName() + "' may not use the portfolio "
          + pf.getId() + (stepId == null ? "" : " at step " + stepId) + " (" + permission + ").", 403);
    }
    pf.addPermission(permission);
    this.permission = permission;
  }

  /** The right on the portfolio that the last portfolio check found; null before one. */
  protected String getPermission() {
    return permission;
  }

  /** 403 for a page in start mode (page data "portfoliostarted" false) when the session may not start workflows. */
  public static void checkStartPermission(Map<String, Object> pageData, RequestContext ctx, ServiceFactory session,
      Connection con) throws ApiException {
    if (Boolean.FALSE.equals(pageData.get("portfoliostarted")) && !session.hasPermission(START_PERMISSION, ctx, con)) {
      throw new ApiException("The user '" + session.getUserName() + "' may not start workflows.", 403);
    }
  }

  // --- resubmission of refused portfolios

  /**
   * A new portfolio that resubmits the refused one: a copy of its row (created, not started, with
   * the refusal info and the old portfolio's id) and of its documents.
   */
  protected WorkflPortfolio resubmitPortfolio(WorkflPortfolio pf, RequestContext ctx, Connection con)
      throws SQLException, WorkflowException, DatabaseException {
    WorkflPortfolio copy = new PortfolioUtils(ctx, getDataSource()).getPortfolio(pf.getId(), con);
    copy.setId(null);
    copy.setOldPortfolioId(pf.getId());
    copy.setStatusId(1);
    copy.setPortfolioState(PortfolioStatusText.STATE_CREATED);
    copy.setCurrentStepId(null);
    copy.setStartedBy(null);
    copy.setStartedDate(null);
    copy.setCreatedBy(permissionChecker.getUserId());
    copy.setResubmissionId(pf.getId());
    copy.insert(con);
    // the refusal that the copy resubmits, as the refusal details read it
    WorkflPfRefuse refusal = new WorkflPfRefuse();
    refusal.setPortfolioId(pf.getId());
    refusal.setNewPortfolioId(copy.getId());
    refusal.setRefuseInfo(pf.getRefuseInfo());
    refusal.insert(con);
    for (WorkflDocument document : new DocumentDao(ctx, getDataSource()).findDocuments(pf.getId(),
        Collections.emptyList(), con)) {
      document.setId(null);
      document.setPortfolioId(copy.getId());
      document.insert(con);
    }
    return copy;
  }

  /**
   * Completes the portfolio's step by the session's user with the action: the portfolio takes its
   * status and its text as message.
   */
  protected void updatePortfolioStep(WorkflPortfolio pf, Long stepId, PortfolioAction action, RequestContext ctx,
      Connection con) throws SQLException, WorkflowException, ApiException, DatabaseException {
    WorkflPfStep values = new WorkflPfStep();
    values.setCompleted(Boolean.TRUE);
    values.setProcessedByUserIdId(permissionChecker.getUserId());
    WorkflPfStep step = new WorkflPfStep();
    step.setId(stepId);
    values.update(step, con);
    ctx.getPortfolioService().applyPortfolioActionAs(pf, stepId, action);
  }

  // --- The pages of external signers (SignaturePublicPortal), open without login (isPublic): a GET
  // runs process, which finds the signer's session of the secret in the path
  // (".../<page>/<secret>", or ".../<page>/<subpage>/ExternSecret/<secret>") and the portfolio and
  // step it may act on (initContext). The answer to an HTML request is renderPage(), a redirect
  // (303) to the page data's "sendredirect", or the error page (getErrorPage) for a failed one.
  // Templates are the files under www/secsignid/ with %key% (the page data's keys in lower case).

  /** The external signer's session; before process, the one of the request's cookie if any. */
  protected ExternalSessionContext session;
  /** The portfolio and step of the session (see {@link #initContext}). */
  protected WorkflPortfolio portfolio;
  protected WorkflPfStep step;
  /** The values of the page (the page data). */
  protected final Map<String, Object> attributes = pageData;
  private boolean sessionValid;
  private boolean newSession;

  /** True for a page that needs no login. */
  public boolean isPublic() {
    return false;
  }

  /** The page of an HTML request; null for the page of {@link #getPageTemplate()}. */
  public StringBuilder renderPage() {
    return null;
  }

  /** The page of a failed HTML request; null for the JSON error. */
  public StringBuilder getErrorPage() {
    return null;
  }

  /**
   * Finds the session of the secret in the path: the session of the request's cookie when it has
   * the secret, else a new one for the signer (the secret is "&lt;signer id&gt;-&lt;its secret&gt;");
   * 404 when no signer has the secret. The cookie's session is no longer valid when its signer's
   * secret has changed.
   */
  protected void process(RequestContext ctx, Connection con) throws SQLException, WorkflowException, ApiException {
    String secret = getPathParam("ExternSecret") != null ? getPathParam("ExternSecret")
        : getPathParameter(getPathParameterCount() - 1);
    WflPfStepSigner signer = null;
    if (secret.matches("\\d+-\\w+")) {
      WflPfStepSigner pattern = new WflPfStepSigner();
      pattern.setId(Long.valueOf(secret.substring(0, secret.indexOf('-'))));
      signer = new SignerDao(ctx, getDataSource()).findFirst(pattern, con);
    }
    boolean valid = signer != null && signer.getExtSignerSecret() != null
        && secret.endsWith("-" + signer.getExtSignerSecret());
    if (session != null && secret.equals(session.getSecret())) {
      sessionValid = valid;
      return;
    }
    if (!valid) {
      throw new ApiException("No signer has the secret of the link.", 404);
    }
    WorkflPortfolio pf = new PortfolioUtils(ctx, getDataSource()).getPortfolio(signer.getPortfolioId(), con);
    byte[] id = new byte[32];
    RequestContext.getRandom().nextBytes(id);
    session = new ExternalSessionContext(HexUtil.encode(id), -signer.getId(), pf.getOrgId(), getLanguageCode(),
        pf.getId(), signer.getStepId(), signer.getEmail(), signer.getMobilePhoneNr());
    session.setSecret(secret);
    ctx.addSession(session);
    ctx.register(ServiceFactory.class, session);
    sessionValid = true;
    newSession = true;
  }

  protected boolean isSessionValid() {
    return sessionValid;
  }

  protected ApiException sessionError() {
    return new ApiException("The link of the signer is no longer valid.", 403);
  }

  /** Loads the portfolio and the step of the session. */
  protected void initContext(RequestContext ctx, Connection con) throws SQLException, WorkflowException {
    if (hasWorkflow()) {
      portfolio = new PortfolioUtils(ctx, getDataSource()).getPortfolio(session.getPortfolioId(), con);
      step = new WorkflPfStepDao(ctx, getDataSource()).findById(session.getStepId(), con);
    }
  }

  /** True when the session signs in a portfolio. */
  protected boolean hasWorkflow() {
    return session.getPortfolioId() != null;
  }

  /** The organisation of the session, whose links, configuration and contexts the pages use. */
  protected Long getSessionId() {
    return session.getOrgId();
  }

  /** The link of the page: the server of the session's organisation and the path to the page's name. */
  protected String getBaseUrl() {
    String path = getPath().getPath();
    String name = "/" + getPathParameter(0);
    return UrlBuilder.forOrg(getSessionId()).path(path.substring(0, path.indexOf(name) + name.length())).build();
  }

  /** The path segment after the page's name at the index; null for none. */
  protected String getPageKey(int index) {
    return index + 1 < getPathParameterCount() ? getPathParameter(index + 1) : null;
  }

  /** The connection of the client, with which the DAOs are created. */
  protected UserSession getDaoContext() {
    return getDataSource();
  }

  /** The templates one after another, their %key% filled from the page data (HTML-escaped). */
  protected StringBuilder renderTemplates(String... names) {
    StringBuilder page = new StringBuilder();
    for (String name : names) {
      page.append(loadResource(name));
    }
    Map<String, String> values = new HashMap<>();
    attributes.forEach((key, value) -> values.put("%" + key.toLowerCase(Locale.ROOT) + "%",
        value == null ? "" : String.valueOf(value)));
    StringUtil.replacePlaceholders(page, values, true);
    return page;
  }

  /** The text with each text key (a number of 8 digits) replaced by its text in the request's language. */
  protected StringBuilder localize(StringBuilder text) {
    Matcher key = Pattern.compile("\\b\\d{8}\\b").matcher(text);
    StringBuilder localized = new StringBuilder();
    while (key.find()) {
      key.appendReplacement(localized, Matcher.quoteReplacement(localize(key.group())));
    }
    return key.appendTail(localized);
  }

  /** The user of the id. */
  protected UserId findUserId(Long userId, RequestContext ctx, Connection con) throws SQLException {
    return new DeleteUserIdService(ctx, permissionChecker).findUserId(userId, con);
  }

  /** The name of the user of the id. */
  protected String findUserName(Long userId, RequestContext ctx, Connection con) throws SQLException {
    return findUserId(userId, ctx, con).getName();
  }

  /** The profile of the user name (the login of its SecSign ID), null for none. */
  protected IdProfile findProfile(String userName, boolean mustExist, RequestContext ctx, Connection con)
      throws WorkflowException, ApiException {
    IdProfile profile = new IdProfileDao(ctx, permissionChecker).findByLogin(userName, con);
    if (profile == null && mustExist) {
      throw notFound("profile", userName);
    }
    return profile;
  }

  /** The signer row of the session in the portfolio's step; 403 when the session has none there. */
  protected WflPfStepSigner findStepSigner(WorkflPortfolio pf, WorkflPfStep pfStep, boolean orDefault,
      RequestContext ctx, Connection con) throws SQLException, ApiException {
    for (WflPfStepSigner signer : new SignerDao(ctx, getDataSource()).findByStepAndPortfolio(pfStep.getId(),
        pf.getId(), con)) {
      if (signer.getId().equals(-session.getUserId())) {
        return signer;
      }
    }
    throw new ApiException("The session has no signer in step " + pfStep.getId() + ".", 403);
  }

  /** The settings of the step's form (see Form): its JSON definition by number, e.g. {"8": {"available": true}}. */
  protected Map<Integer, Object> loadFormMap(RequestContext ctx, Connection con) throws SQLException {
    Map<Integer, Object> formMap = new HashMap<>();
    String definition = DbQuery.first(con, "SELECT f.definition FROM Form f JOIN WorkflowStep s ON s.formId = f.formId"
        + " WHERE s.workflowStepId = ?", rs -> rs.getString(1), step.getTemplateStepId());
    if (definition != null) {
      new JSONObject(definition).toMap().forEach((key, value) -> formMap.put(Integer.valueOf(key), value));
    }
    return formMap;
  }

  /** True when the value is a map whose entry of the key is true. */
  protected static boolean isAvailable(String key, Object value) {
    return value instanceof Map && Boolean.parseBoolean(String.valueOf(((Map<?, ?>) value).get(key)));
  }

  /**
   * The action options as a JSON array of {ActionType, ActionId, Description} in their order, from
   * which the signer chooses (parameter selectalternativeactionsig "ActionType,ActionId"). The
   * description is the action's text, and the signature approval's after ": " when it has one.
   */
  protected String buildAlternativeActionList(List<WflActionOption> actionOptions) {
    List<Map<String, Object>> alternatives = new ArrayList<>(actionOptions.size());
    for (WflActionOption option : actionOptions) {
      Map<String, Object> alternative = new HashMap<>();
      alternative.put("ActionType", option.getActionTypeId());
      alternative.put("ActionId", option.getId());
      String description = ActionText.getActionText(option.getActionTypeId().intValue(), getLanguageCode(),
          getSessionId());
      if (option.getSigType() != null) {
        description += ": " + ActionText.formatAccessType(option.getSigType().intValue(), getLanguageCode(),
            getSessionId());
      }
      alternative.put("Description", description);
      alternatives.add(alternative);
    }
    return JsonSerializer.toJson(alternatives, false);
  }

  /** Puts the UI settings into the page data. */
  protected static void applyUiSettings(Map<String, Object> settings, Map<String, Object> pageData) {
    pageData.putAll(settings);
  }

  @Override
  public ResponseHandler createResponseHandler(RequestContext ctx, Connection con) {
    if (attributes.get("sendredirect") == null) {
      return super.createResponseHandler(ctx, con);
    }
    redirectUrl = String.valueOf(attributes.get("sendredirect"));
    return new ResponseHandler(303, new StringBuilder(), "text/html");
  }

  @Override
  protected void sendApiError(int status, String message, int code) {
    StringBuilder page = isHtml() ? getErrorPage() : null;
    if (page == null) {
      super.sendApiError(status, message, code);
    } else {
      sendResult(status, page, "text/html");
    }
  }

  @Override
  protected List<Cookie> getCookies() {
    List<Cookie> cookies = super.getCookies();
    if (newSession) {
      cookies.add(new Cookie(ServiceFactory.COOKIE_NAME, session.getSessionId()));
    }
    return cookies;
  }
}
