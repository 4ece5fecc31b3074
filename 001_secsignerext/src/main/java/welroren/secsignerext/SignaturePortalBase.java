package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;


import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPfRefuse;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflTmpltMember;
import welroren.workflow.bo.Workflow;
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
    return getWorkflowIds();
  }

  @Override
  protected void doGet(RequestContext ctx, Connection con) throws SQLException, WorkflowException, ApiException {
    loadPageState(ctx, con);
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

  /** The request data's value as text (the first of a list); null when not given. */
  protected String getParameter(String name) {
    List<String> values = getStringListParameter(name);
    return values == null || values.isEmpty() ? null : values.get(0);
  }

  /** The first of the parameters given: in the path after its name, else in the request data. */
  protected String getFirstParameter(String[] names) {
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
}
