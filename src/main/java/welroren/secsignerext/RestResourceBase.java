package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONObject;

import welroren.bo.EMailGroup;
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
    this.sessionContext = serviceFactory;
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

  /** Reads what a GET answers; 403 when the session may not see it ({@link #canPreview()}). */
  protected void initialize(RequestContext ctx, Connection dbCn) throws SQLException, WorkflowException, ApiException {
    if (!canPreview()) {
      throw new ApiException("The session may not read '" + getPath().getPath() + "'.", 403);
    }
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
      if (responseData.get("download") instanceof HttpResponse) {
        ctx.closeConnection(con);
        con = null;
        sendContent(200, (HttpResponse) responseData.get("download"), false, true, false);
        return;
      }
      ResponseHandler result = createResult(ctx, con);
      ctx.closeConnection(con);
      con = null;
      sendResult(result.getStatus(), result.getBody(), result.getMimeType());
    } catch (ApiException e) {
      Log.warning("REST request '" + getPath() + "' refused: " + e.getMessage());
      ctx.rollback(con, e);
      sendApiError(e.getHttpStatus(), e.getMessage(), e.getErrorCode());
    } catch (NumberFormatException e) {
      ApiException bad = createBadParamsException();
      Log.warning("REST request '" + getPath() + "' refused: " + bad.getMessage() + " " + e.getMessage());
      ctx.rollback(con, bad);
      sendApiError(bad.getHttpStatus(), bad.getMessage(), bad.getErrorCode());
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

  /** The account statuses allowed; by default {@link #getAllowedCodes()}. */
  protected Set<Integer> getIgnoredParameterIndexes() {
    return getAllowedCodes();
  }

  protected void doGet(RequestContext ctx, Connection dbCn) throws SQLException, WorkflowException, ApiException {
    prepare(ctx, dbCn);
  }

  protected void doPost(RequestContext ctx, Connection dbCn) throws SQLException, WorkflowException, ApiException {
    save(ctx, dbCn);
  }

  protected void doPut(RequestContext ctx, Connection dbCn) throws SQLException, WorkflowException, ApiException {
    throw unsupportedOperation();
  }

  protected void doDelete(RequestContext ctx, Connection dbCn) throws SQLException, WorkflowException, ApiException {
    remove(ctx, dbCn);
  }

  /** The body of the answer: {@link #getAdditionalInfo()}, else the JSON of the response data. */
  public StringBuilder buildResponse() {
    StringBuilder page = isHtml() ? render() : null;
    if (page != null) {
      return page;
    }
    StringBuilder info = getAdditionalInfo();
    return info != null ? info : serializeResponse(responseData, null, true);
  }

  /**
   * A body of the resource's own: with a {@link #result}, {@link #getContent()} for an HTML request
   * of a type in {@link #getAllowedTypes()}, else the JSON of the result; null for the JSON of the
   * response data.
   */
  public StringBuilder getAdditionalInfo() {
    if (result == null) {
      return null;
    }
    return isHtml() && getAllowedTypes().contains(getRequestType()) ? getContent()
        : serializeResponse(result, null, true);
  }

  /**
   * The answer of the resource's own: after an HTML request that changed something, a redirect to
   * {@link #getRedirectUrl} when it names one; null for the one {@link #createResult} builds.
   */
  public ResponseHandler createResponseHandler(RequestContext ctx, Connection dbCn) {
    redirectUrl = isHtml() && !getRequest().getMethod().matches("GET|HEAD") ? getRedirectUrl(ctx, dbCn) : null;
    return redirectUrl == null ? null : new ResponseHandler(303, new StringBuilder(), "text/html");
  }

  // --- The hooks and helpers of the template admin (EMailTemplateHandler) on the flow above:
  // doGet -> prepare, doPost -> save, doDelete -> remove, which set the result; getAdditionalInfo
  // -> getContent or the JSON of the result; createResponseHandler -> getRedirectUrl. The path
  // parameters go by name: rest/v1/EMailPattern/EMailGroup/1/Language/en has EMailGroup 1 and
  // Language en; the value after the resource's own name is its id (getIdParamName).

  /** The request types (see {@link #getRequestType()}) answered with the resource's page: HTML. */
  protected static final Set<Integer> allowedTypes = Set.of(0);

  /** What the request answers; null for the response data. */
  protected Map<String, Object> result;

  protected String redirectUrl;

  protected void prepare(RequestContext ctx, Connection dbCn) throws SQLException, WorkflowException, ApiException {
    throw unsupportedOperation();
  }

  protected void save(RequestContext ctx, Connection dbCn) throws SQLException, WorkflowException, ApiException {
    throw unsupportedOperation();
  }

  protected void remove(RequestContext ctx, Connection dbCn) throws SQLException, WorkflowException, ApiException {
    throw unsupportedOperation();
  }

  /** The page of the result. */
  public StringBuilder getContent() {
    return null;
  }

  /** The request types answered with {@link #getContent()}; by default none. */
  protected Set<Integer> getAllowedTypes() {
    return Collections.emptySet();
  }

  /** The path segments after the resource's name that ask for the list, not one resource. */
  protected String[] getParamNames() {
    return new String[0];
  }

  /** Where the browser goes after an HTML POST or DELETE; null to answer with the result. */
  public String getRedirectUrl(RequestContext ctx, Connection dbCn) {
    return null;
  }

  @Override
  protected List<ResponseHeader> getExtraHeaders() {
    return redirectUrl == null ? super.getExtraHeaders() : List.of(new ResponseHeader("Location", redirectUrl));
  }

  /** True when the path goes on after the resource's name, other than with a list name (getParamNames). */
  protected boolean isSingleResource() {
    return hasPathParameters() && !Arrays.asList(getParamNames()).contains(getPathParameter(0));
  }

  protected int getPathParamCount() {
    return getPathParameterCount();
  }

  protected String getIdParamName() {
    return pathSegments().get(0);
  }

  /** The path segment after the one with the name; null when there is none. */
  protected String getPathParam(String name) {
    List<String> segments = pathSegments();
    int index = segments.indexOf(name);
    return index < 0 || index + 1 == segments.size() ? null : segments.get(index + 1);
  }

  /** The path segment after the one with the name as a number; null when there is none or no number. */
  protected Long getPathParamLong(String name) {
    String value = getPathParam(name);
    return value != null && value.matches("\\d+") ? Long.valueOf(value) : null;
  }

  protected boolean hasPathParam(String[] names) {
    return !Collections.disjoint(pathSegments(), Arrays.asList(names));
  }

  private List<String> pathSegments() {
    return Arrays.asList(StringUtil.split(RestRequestLoader.stripRestBasePath(getPath().getPath()), '/'));
  }

  /** The first of the request parameters with the names that is given; null for none. */
  protected String getParam(String[] names) {
    return Arrays.stream(names).map(this::getParam).filter(Objects::nonNull).findFirst().orElse(null);
  }

  protected Integer getIntParam(String[] names) {
    String value = getParam(names);
    return value == null ? null : Integer.valueOf(value);
  }

  protected Long getLongParam(String[] names) {
    String value = getParam(names);
    return value == null ? null : Long.valueOf(value);
  }

  protected ServiceFactory getAccessContext() {
    return serviceFactory;
  }

  /** The request's language code, see {@link #getLanguage()}. */
  protected String getLanguageCode() {
    return getLanguage();
  }

  /** The organisation's text with the key in the request's language. */
  protected String localize(String key) {
    return RequestContext.current().getTextProvider(getOrgId()).getText(key, getLanguageCode());
  }

  /** The text of the page or part under www/secsignid/ (see HttpServer.loadFile); empty for none. */
  protected StringBuilder loadResource(String name) {
    return new StringBuilder(EMailHtmlRenderer.readResourceText(name, getOrgId()));
  }

  /** The placeholders of a page for the values: %KEY% (the key in upper case) -&gt; the value as text. */
  protected Map<String, String> prepareDetails(Map<String, Object> values) {
    Map<String, String> placeholders = new HashMap<>();
    if (values != null) {
      values.forEach((key, value) -> placeholders.put("%" + key.toUpperCase(Locale.ROOT) + "%",
          value == null ? "" : String.valueOf(value)));
    }
    return placeholders;
  }

  /**
   * The entries (maps of values) as an HTML list, each item the part
   * pattern/pattern_&lt;name&gt;_listitem.html filled with its values (see {@link #prepareDetails});
   * includeAll is set for the full list.
   */
  @SuppressWarnings("unchecked")
  protected StringBuilder buildList(Map<String, Object> entries, String name, boolean includeAll) {
    StringBuilder list = new StringBuilder("<ul class='").append(name).append("-list'>");
    for (Object entry : entries.values()) {
      StringBuilder item = loadResource("pattern/pattern_" + name + "_listitem.html");
      StringUtil.replacePlaceholders(item, prepareDetails((Map<String, Object>) entry), true);
      list.append(item);
    }
    return list.append("</ul>");
  }

  /** The non-null columns of the objects by lower-case name, a later object's values over an earlier's. */
  protected Map<String, Object> toResultMap(BusinessObject... objects) {
    Map<String, Object> map = new LinkedHashMap<>();
    for (BusinessObject object : objects) {
      putPatternValues(map, object);
    }
    return map;
  }

  /** Puts the non-null columns of the object into the map by lower-case name. */
  protected void putPatternValues(Map<String, Object> map, BusinessObject values) {
    values.columnValues().forEach((name, value) -> {
      if (value != null) {
        map.put(name.toLowerCase(Locale.ROOT), value);
      }
    });
  }

  /** The group's properties by their getters. */
  protected Map<String, Object> toGroupMap(EMailGroup group) {
    return new JSONObject(group).toMap();
  }

  protected ApiException badRequest() {
    return createBadParamsException();
  }

  protected static ApiException notFound(String type, Object id) {
    return new ApiException("The " + type + " '" + id + "' does not exist.", 404);
  }

  protected ApiException internalError(String message) {
    return new ApiException(message, 500);
  }

  protected ApiException serverError(String message, Exception cause) {
    return databaseErrorException(message, cause);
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

  // --- The hooks and helpers of the signature portal's REST pages (statistics, preview, archive
  // download, bulk signing): getIgnoredParameterIndexes -> getAllowedCodes, initialize checks
  // canPreview, buildResponse -> render for HTML requests; a response value "download" (a file)
  // is sent as the answer. The path elements are the segments after the resource's name:
  // rest/signatureportal/v1/SPArchive/Download/Document/7 has Download, Document, 7.

  /** Account statuses of the readers and writers: active users (external signers too). */
  protected static final Set<Integer> readCodes = statusIdsBasic;
  protected static final Set<Integer> writeCodes = statusIdsBasic;

  /** The session of the request, null without one. */
  protected final ServiceFactory sessionContext;

  /** The account statuses allowed; by default active users. */
  protected Set<Integer> getAllowedCodes() {
    return statusIdsBasic;
  }

  /** The page of an HTML request; null for the JSON of the response data. */
  public StringBuilder render() {
    return null;
  }

  /** True when the session may read the resource; by default always. */
  public boolean canPreview() {
    return true;
  }

  protected boolean hasPathElements() {
    return hasPathParameters();
  }

  protected boolean hasPathElement(String name) {
    return Arrays.asList(getPathParameters()).contains(name);
  }

  protected int getPathElementCount() {
    return getPathParameterCount();
  }

  /** The path element at the index; null when there is none. */
  protected String getPathElement(int index) {
    return index < getPathParameterCount() ? getPathParameter(index) : null;
  }

  /** The path element that is the index-th number among them; 400 when there is none. */
  protected Long getPathElementId(int index) throws ApiException {
    String[] ids = Arrays.stream(getPathParameters()).filter(e -> e.matches("\\d+")).toArray(String[]::new);
    if (index >= ids.length) {
      throw invalidPathException();
    }
    return Long.valueOf(ids[index]);
  }

  /** The request parameter "true" or "false"; null when it is not given. */
  protected Boolean getBooleanParam(String name) {
    String value = getParam(name);
    return StringUtil.isEmpty(value) ? null : Boolean.valueOf(value);
  }

  /** The organisation of the session's user. */
  protected Long getOrgUnitId() {
    return permissionChecker.getOrgId();
  }

  /** 403 unless the session holds the right. */
  protected void checkDataAccessRight(String right, RequestContext ctx, Connection con) throws ApiException {
    if (!permissionChecker.hasPermission(right, ctx, con)) {
      throw new ApiException("The user '" + permissionChecker.getUserName() + "' does not hold the right '" + right
          + "'.", 403);
    }
  }

  /** The client connection, with which the archive DAOs are created. */
  protected UserSession getArchiveConfig() {
    return getConnection();
  }

  /** What a download records with the archived portfolio: the time of the download. */
  protected Date getFetchValue() {
    return new Date();
  }

  protected ApiException methodNotSupportedException() {
    return unsupportedOperation();
  }

  protected ApiException badRequestException(String message) {
    return new ApiException(message, 400);
  }

  protected ApiException objectNotFoundException(String type, Object id) {
    return notFound(type, id);
  }

  protected ApiException internalErrorException(String message, Exception cause) {
    return new ApiException(message, 500, cause);
  }
}
