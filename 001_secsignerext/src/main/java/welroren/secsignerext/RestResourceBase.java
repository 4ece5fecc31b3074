package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import welroren.mobile.bo.SecSignID;

/**
 * Base of the REST resources. A request runs in one database transaction: the session's account
 * status is checked against {@link #getAllowedStatusIds()}, then GET/HEAD call
 * {@link #initialize}, POST/PUT {@link #update} and DELETE {@link #delete}; the result of
 * {@link #createResult} is sent. An {@link ApiException} rolls back and answers with its status.
 */
public abstract class RestResourceBase extends HttpRequest implements RestMethodGroups {

  private final ServiceFactory serviceFactory;

  protected RestResourceBase(HttpConnection connection, RequestParams params, RequestPath path, Long orgId,
      ServiceFactory serviceFactory) {
    super(connection, params, path, orgId);
    this.serviceFactory = serviceFactory;
    this.permissionChecker = serviceFactory != null ? serviceFactory
        : new ServiceFactory(null, 0, null, getOrgFromHost(), 0, null, Collections.emptySet(), false);
  }

  /** The session of the logged-in user, null without login. */
  public ServiceFactory getServiceFactory() {
    return serviceFactory;
  }

  /**
   * The account statuses (see {@link ServiceFactory#getStatusId()}) of the users that may use the
   * resource; an empty set lets anybody in, without login.
   */
  protected Set<Integer> getAllowedStatusIds() {
    return getAllowedMethods();
  }

  /** Reads what a GET answers. */
  protected void initialize(RequestContext ctx, Connection dbCn) throws SQLException, WorkflowException, ApiException {
    doGet(ctx, dbCn);
  }

  /** Carries out a POST or PUT. */
  protected void update(RequestContext ctx, Connection dbCn) throws SQLException, WorkflowException, ApiException {
    if (getRequest().isPut()) {
      doPut(ctx, dbCn);
    } else {
      doPost(ctx, dbCn);
    }
  }

  /** Carries out a DELETE. */
  protected void delete(RequestContext ctx, Connection dbCn) throws SQLException, WorkflowException, ApiException {
    doDelete(ctx, dbCn);
  }

  /** The body of the answer (by default {@link #buildResponse()}), null for the empty JSON object. */
  public StringBuilder getDebugInfo() {
    return buildResponse();
  }

  /** The answer: status 200 with {@link #getDebugInfo()}, as HTML when it starts with '&lt;'. */
  public ResponseHandler createResult(RequestContext ctx, Connection dbCn) {
    ResponseHandler handler = createResponseHandler(ctx, dbCn);
    if (handler != null) {
      return handler;
    }
    StringBuilder body = getDebugInfo();
    if (body == null) {
      body = new StringBuilder("{}");
    }
    boolean html = body.length() > 0 && body.charAt(0) == '<';
    return new ResponseHandler(200, body, html ? "text/html" : "application/json");
  }

  /** The error for a method the resource does not support (405). */
  protected ApiException unsupportedOperation() {
    return new ApiException("The method " + getRequest().getMethod() + " is not supported for '"
        + getPath().getPath() + "'.", 405);
  }

  @Override
  protected void processRequest() {
    process();
  }

  /** Runs the request in one transaction and sends the result or the error. */
  protected void process() {
    RequestContext ctx = RequestContext.current();
    Connection con = null;
    try {
      con = ctx.openConnection();
      ctx.register(Connection.class, con);
      ctx.register(RequestParams.class, getRequest());
      checkAccess(ctx);
      switch (getRequest().getMethod()) {
        case "GET":
        case "HEAD":
          initialize(ctx, con);
          break;
        case "POST":
        case "PUT":
          update(ctx, con);
          break;
        case "DELETE":
          delete(ctx, con);
          break;
        default:
          throw unsupportedOperation();
      }
      ResponseHandler result = createResult(ctx, con);
      ctx.closeConnection(con);
      con = null;
      sendResult(result.getStatus(), result.getBody(), result.getMimeType());
    } catch (ApiException e) {
      Log.warning("REST request '" + getPath() + "' refused: " + e.getMessage());
      ctx.rollback(con, e);
      sendApiError(e.getHttpStatus(), e.getMessage(), e.getErrorCode());
    } catch (Exception e) {
      Log.exception(e, "REST request '" + getPath() + "' failed.");
      ctx.rollback(con, e);
      sendApiError(500, e.getMessage(), 500);
    } finally {
      ctx.closeConnection(con);
    }
  }

  /** Refuses a request without session (401) or of a user whose account status is not allowed (403). */
  private void checkAccess(RequestContext ctx) throws ApiException {
    if (serviceFactory != null) {
      ctx.register(ServiceFactory.class, serviceFactory);
    }
    Set<Integer> allowed = getAllowedStatusIds();
    if (allowed == null || allowed.isEmpty()) {
      return;
    }
    if (serviceFactory == null) {
      throw new ApiException("A login is required for '" + getPath().getPath() + "'.", 401);
    }
    if (!allowed.contains(serviceFactory.getStatusId())) {
      throw new ApiException("The account of user '" + serviceFactory.getUserName() + "' has status "
          + serviceFactory.getStatusId() + ", which may not use '" + getPath().getPath() + "'.", 403);
    }
  }

  protected void sendResult(int status, CharSequence body, String mimeType) {
    byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
    sendContent(status, new HttpResponse(null, mimeType, bytes, null, null, null), false, true, false);
  }

  /** Sends the error as JSON: {"error": message, "code": code}. */
  protected void sendApiError(int status, String message, int code) {
    sendResult(status, new JSONObject().put("error", String.valueOf(message)).put("code", code).toString(),
        "application/json");
  }

  // --- The hooks and helpers under the names that the admin resources (PluginRegistration,
  // ProfileHistory, DuplicateCheck, the SecSign ID's mobile devices) override or call. The
  // canonical hooks above call them: getAllowedStatusIds -> getAllowedMethods ->
  // getIgnoredParameterIndexes, initialize -> doGet, update -> doPut (PUT) or doPost,
  // delete -> doDelete, getDebugInfo -> buildResponse -> getAdditionalInfo or the JSON of
  // responseData, createResult -> createResponseHandler.

  /** Account statuses: anybody, also without login. */
  protected static final Set<Integer> allowedMethods = Collections.emptySet();
  /** Account statuses: active users. */
  protected static final Set<Integer> readOnlyMethods = statusIdsBasic;
  protected static final Set<Integer> INDEXES_MOBILE_DEVICES = statusIdsBasic;
  protected static final Set<Integer> INDEXES_DUPLICATE_CHECK = statusIdsBasic;

  /** The logger, under the name the resources call it by (its methods are static). */
  protected static final Log log = null;

  /** The session whose rights are checked; without login a guest that holds no right. */
  protected final ServiceFactory permissionChecker;

  /** What the request answers; sent as JSON unless the resource builds its own body. */
  protected Map<String, Object> responseData = new LinkedHashMap<>();

  /** The account statuses allowed; see {@link #getAllowedStatusIds()}. */
  protected Set<Integer> getAllowedMethods() {
    return getIgnoredParameterIndexes();
  }

  /** The account statuses allowed; by default active users. */
  protected Set<Integer> getIgnoredParameterIndexes() {
    return statusIdsBasic;
  }

  protected void doGet(RequestContext ctx, Connection dbCn) throws SQLException, WorkflowException, ApiException {
    throw unsupportedOperation();
  }

  protected void doPost(RequestContext ctx, Connection dbCn) throws SQLException, WorkflowException, ApiException {
    throw unsupportedOperation();
  }

  protected void doPut(RequestContext ctx, Connection dbCn) throws SQLException, WorkflowException, ApiException {
    throw unsupportedOperation();
  }

  protected void doDelete(RequestContext ctx, Connection dbCn) throws SQLException, WorkflowException, ApiException {
    throw unsupportedOperation();
  }

  /** The body of the answer: {@link #getAdditionalInfo()}, else the JSON of the response data. */
  public StringBuilder buildResponse() {
    StringBuilder info = getAdditionalInfo();
    return info != null ? info : serializeResponse(responseData, null, true);
  }

  /** A body of the resource's own; null for the JSON of the response data. */
  public StringBuilder getAdditionalInfo() {
    return null;
  }

  /** The answer of the resource's own; null for the one {@link #createResult} builds. */
  public ResponseHandler createResponseHandler(RequestContext ctx, Connection dbCn) {
    return null;
  }

  /**
   * The data as JSON text. The answers are JSON whatever the name of the answer (e.g.
   * "plugin_registration") and the flag that the callers pass.
   */
  public StringBuilder serializeResponse(Map<String, ?> data, String name, boolean json) {
    return new StringBuilder(new JSONObject(data).toString());
  }

  /** A business object as a response value: its properties by their getters. */
  protected Object toResponseValue(BusinessObject object) {
    return new JSONObject(object);
  }

  protected ApiException methodNotAllowed() {
    return unsupportedOperation();
  }

  protected ApiException methodNotAllowedException() {
    return unsupportedOperation();
  }

  protected ApiException createBadParamsException() {
    return new ApiException("Bad parameters for '" + getPath() + "'.", 400);
  }

  protected ApiException invalidPathException() {
    return new ApiException("Invalid path '" + getPath().getPath() + "'.", 400);
  }

  protected ApiException invalidParameterException() {
    return new ApiException("Invalid parameters for '" + getPath() + "'.", 400);
  }

  protected ApiException databaseErrorException(String message, Exception cause) {
    return new ApiException(message + ": " + cause.getMessage(), 500, cause);
  }

  /** The segments of the path after the resource's name: rest/v1/SecSignId/alice/Count gives alice, Count. */
  private String[] getPathParameters() {
    String[] parts = StringUtil.split(RestRequestLoader.stripRestBasePath(getPath().getPath()), '/');
    return Arrays.copyOfRange(parts, Math.min(1, parts.length), parts.length);
  }

  protected boolean hasPathParameters() {
    return getPathParameterCount() > 0;
  }

  protected int getPathParameterCount() {
    return getPathParameters().length;
  }

  protected String getPathParameter(int index) {
    return getPathParameters()[index];
  }

  protected Long getPathParameterAsLong(int index) {
    return Long.valueOf(getPathParameter(index));
  }

  /** The path segment as a comma-separated list of numbers, e.g. "1,3". */
  protected Long[] getPathParameterAsLongArray(int index) {
    return Arrays.stream(getPathParameter(index).split(",")).map(Long::valueOf).toArray(Long[]::new);
  }

  protected boolean hasParams() {
    return hasPathParameters();
  }

  protected int getParamCount() {
    return getPathParameterCount();
  }

  protected String getParamValue(int index) {
    return getPathParameter(index);
  }

  /** A request parameter (query or form body); null when missing. */
  protected String getParam(String name) {
    return getRequest().getStringParameter(name);
  }

  protected boolean hasParam(String name) {
    return getParam(name) != null;
  }

  protected String getRequestParameter(String name) {
    return getParam(name);
  }

  protected Map<String, Object> getRequestParameters() {
    return getParameters();
  }

  /** The session, which the DAOs are created with. */
  protected ServiceFactory getDbContext() {
    return serviceFactory;
  }

  protected ServiceFactory getDatabaseContext() {
    return serviceFactory;
  }

  /** The id of the logged-in user. */
  protected Long getCurrentUser() {
    return permissionChecker.getUserId();
  }

  protected Long getDefaultOrgId() {
    return defaultOrgId;
  }

  /** The client's address (see {@link #getRemoteAddress()}) as text. */
  protected String getRemoteIp() {
    return getRemoteAddress().getHostAddress();
  }

  /** Who asked for what, for the log: method, path and client address. */
  protected String getRequestInfo() {
    return getRequest().getMethod() + " " + getPath().getPath() + " from " + getRemoteIp();
  }

  /** The service of the SecSign IDs' mobile devices. */
  protected PinGenerator getSecSignIdService() {
    return new PinGenerator();
  }

  protected SecSignID findSecSignId(String name, RequestContext ctx, Connection dbCn) throws ApiException {
    return findSecSignId(name, true, ctx, dbCn);
  }

  /**
   * The SecSign ID with the name; null when there is none, unless mustExist (404).
   */
  protected SecSignID findSecSignId(String name, boolean mustExist, RequestContext ctx, Connection dbCn)
      throws ApiException {
    SecSignID secSignId;
    try {
      secSignId = new SecSignIdDao(ctx, serviceFactory).findByName(name, dbCn);
    } catch (SQLException e) {
      throw new ApiException("Cannot read the SecSign ID '" + name + "'.", 500, e);
    }
    if (secSignId == null && mustExist) {
      throw new ApiException("The SecSign ID '" + name + "' does not exist.", 404);
    }
    return secSignId;
  }
}
