package welroren.secsignersigg;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONObject;

import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.RemoteSigProv;

import welroren.secsignerext.ApiException;
import welroren.secsignerext.HttpConnection;
import welroren.secsignerext.HttpResponse;
import welroren.secsignerext.HttpServer;
import welroren.secsignerext.IdProfileDao;
import welroren.secsignerext.Messages;
import welroren.secsignerext.RequestContext;
import welroren.secsignerext.RequestParams;
import welroren.secsignerext.RequestPath;
import welroren.secsignerext.ResponseHandler;
import welroren.secsignerext.RestRequestLoader;
import welroren.secsignerext.RestResourceBase;
import welroren.secsignerext.SecSignIdDao;
import welroren.secsignerext.ServiceFactory;
import welroren.secsignerext.StringUtil;
import welroren.secsignerext.UserSession;
import welroren.secsignerext.WorkflowException;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserId;
import welroren.workflow.bo.WorkflowConf;

/**
 * The REST base as the handlers of this package name its hooks: loadData (GET), saveData
 * (POST/PUT), deleteData (DELETE), getResponseBody and getAllowedCodes.
 */
public abstract class BaseRestHandler extends RestResourceBase {

  /** The path of the request. */
  protected final RequestPath requestUrl;

  protected BaseRestHandler(HttpConnection connection, RequestParams params, RequestPath url, Long orgId,
      ServiceFactory requestConfig) {
    super(connection, params, url, orgId, requestConfig);
    this.requestUrl = url;
  }

  /** The account statuses allowed to use the handler; see {@link #getAllowedStatusIds()}. */
  protected Set<Integer> getAllowedCodes() {
    return getResultSet();
  }

  protected void loadData(RequestContext context, Connection connection)
      throws SQLException, HttpException, ServiceException {
    processGet(context, connection);
  }

  protected void saveData(RequestContext context, Connection connection)
      throws SQLException, HttpException, ServiceException {
    if (getRequest().isPut()) {
      rejectPut(context, connection);
    } else {
      processPost(context, connection);
    }
  }

  protected void deleteData(RequestContext context, Connection connection)
      throws SQLException, HttpException, ServiceException {
    throw unsupportedMethod();
  }

  public StringBuilder getResponseBody() {
    StringBuilder body = buildOutput();
    return body != null ? body : serializeResponse(result, null, true);
  }

  @Override
  protected Set<Integer> getAllowedStatusIds() {
    return getAllowedCodes();
  }

  @Override
  protected void initialize(RequestContext ctx, Connection dbCn) throws SQLException, WorkflowException, ApiException {
    loadData(ctx, dbCn);
  }

  @Override
  protected void update(RequestContext ctx, Connection dbCn) throws SQLException, WorkflowException, ApiException {
    saveData(ctx, dbCn);
  }

  @Override
  protected void delete(RequestContext ctx, Connection dbCn) throws SQLException, WorkflowException, ApiException {
    deleteData(ctx, dbCn);
  }

  @Override
  public StringBuilder getDebugInfo() {
    return getResponseBody();
  }

  /** The error for a method the handler does not support (405). */
  protected ServiceException unsupportedMethod() {
    return new ServiceException(unsupportedOperation().getMessage(), 405);
  }

  /** Sends the HTML error page with the status; the cause's text, or the details, are logged. */
  protected void sendError(int status, String message, Throwable cause, String details, Connection connection) {
    sendError(status, message, details != null ? details : cause == null ? null : cause.toString(), status >= 500);
  }

  /** Serves the path as a page or file of the server. */
  protected void handlePageRequest(String path, String query, Long orgId, Connection connection) {
    serveFile(path, true);
  }

  /** The organisation the request is for. */
  protected Long getTargetOrgId() {
    return getOrgFromHost();
  }

  /** Marks the request as answered. */
  protected void finishRequest() {
    markSent();
  }

  // --- The hooks and helpers under the names that UserProfileConfigHandler overrides or calls;
  // the hooks above call them: getAllowedCodes -> getResultSet, loadData -> processGet,
  // saveData -> rejectPut (PUT) or processPost, getResponseBody -> buildOutput or the JSON of
  // result.

  /** Account statuses: active users. */
  protected static final Set<Integer> ALLOWED_IDS = statusIdsBasic;

  /** What the request answers, sent as JSON unless {@link #buildOutput()} gives a body. */
  protected Map<String, Object> result = new LinkedHashMap<>();

  /** The account statuses allowed; by default active users. */
  protected Set<Integer> getResultSet() {
    return getAllowedIds();
  }

  protected void processGet(RequestContext context, Connection connection)
      throws SQLException, HttpException, ServiceException {
    prepareDownload(context, connection);
  }

  protected void processPost(RequestContext context, Connection connection)
      throws SQLException, HttpException, ServiceException {
    startSigningFromUpload(context, connection);
  }

  protected void rejectPut(RequestContext context, Connection connection) throws ServiceException {
    denyUnsupported(context, connection);
  }

  /** A body of the handler's own; null for the JSON of {@link #result}. */
  public StringBuilder buildOutput() {
    return renderPage();
  }

  @Override
  protected ServiceException methodNotAllowed() {
    return unsupportedMethod();
  }

  protected ServiceException badRequest() {
    return new ServiceException("Bad request '" + getPath() + "'.", 400);
  }

  protected int getPathSegmentCount() {
    return getPathParameterCount();
  }

  protected String getPathSegment(int index) {
    return getPathParameter(index);
  }

  protected boolean hasPathSegment() {
    return hasPathParameters();
  }

  protected ServiceFactory getDbConfig() {
    return getDbContext();
  }

  /** The id of the logged-in user, who is noted as the modifier. */
  protected Long getModifierId() {
    return getCurrentUser();
  }

  /**
   * The request's parameters as profile fields: "true" and "false" become Booleans, whole numbers
   * Longs, other values stay text.
   */
  protected Map<String, Object> getProfileFields() {
    Map<String, Object> fields = new LinkedHashMap<>();
    for (String name : getRequest().getParameterNames()) {
      String value = getParam(name);
      fields.put(name, StringUtil.isBooleanValue(value) ? (Object) Boolean.valueOf(value)
          : value.matches("-?\\d{1,18}") ? (Object) Long.valueOf(value) : value);
    }
    return fields;
  }

  /** The properties of the object by its getters. */
  protected Map<String, Object> toMap(Object object) {
    return new JSONObject(object).toMap();
  }

  // --- The helpers that FidoMetadataHandler and the settings requests (SettingsRequestBase) call.

  /** Account statuses: active users. */
  protected static final Set<Integer> SUPPORTED_IDS = statusIdsBasic;

  /** The row block of a page (see {@link #renderPage}). */
  private static final String ROW_START = "<!--row-->";
  private static final String ROW_END = "<!--/row-->";

  protected Long getPathSegmentAsLong(int index) {
    return getPathParameterAsLong(index);
  }

  /** The value of the first of the request parameters that the request has; null for none. */
  protected String getParameter(String[] names) {
    for (String name : names) {
      String value = getParam(name);
      if (value != null) {
        return value;
      }
    }
    return null;
  }

  /**
   * The user with the id (a number as text); with checkValidUserId an unknown (404) or inactive
   * (403) user is refused, else an unknown one is null.
   */
  protected UserId loadUser(String userId, boolean checkValidUserId, RequestContext context, Connection connection)
      throws ServiceException {
    try {
      return context.getUserIdService().getUserId(Long.valueOf(userId), checkValidUserId);
    } catch (ApiException e) {
      throw new ServiceException(e.getMessage(), e.getHttpStatus());
    }
  }

  /** The web file (e.g. "pattern/pattern_x.html", as the organisation's layout has it) as text. */
  protected StringBuilder loadTemplate(String name) {
    try {
      return new StringBuilder(new String(HttpServer.loadFile(name, getOrgId(), true).getContent(),
          StandardCharsets.UTF_8));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * The page (the web file "&lt;name&gt;.html") filled from the data: %key% takes each value that
   * is no map; each map is a row of a list, which fills the page's row block (from "&lt;!--row--&gt;"
   * to "&lt;!--/row--&gt;", %key% taking the row's values) once, in the order of the rows' keys
   * (numbers). The values are HTML-escaped when escapeHtml is set.
   */
  @SuppressWarnings("unchecked")
  protected StringBuilder renderPage(Map<String, Object> data, String name, boolean escapeHtml) {
    StringBuilder page = loadTemplate(name + ".html");
    Map<Integer, Map<String, Object>> rows = new TreeMap<>();
    Map<String, Object> values = new HashMap<>();
    data.forEach((key, value) -> {
      if (value instanceof Map) {
        rows.put(Integer.valueOf(key), (Map<String, Object>) value);
      } else {
        values.put(key, value);
      }
    });
    StringUtil.replacePlaceholders(page, placeholders(values), escapeHtml);
    int start = page.indexOf(ROW_START);
    int end = page.indexOf(ROW_END);
    StringBuilder list = new StringBuilder();
    for (Map<String, Object> row : rows.values()) {
      StringBuilder text = new StringBuilder(page.substring(start + ROW_START.length(), end));
      StringUtil.replacePlaceholders(text, placeholders(row), escapeHtml);
      list.append(text);
    }
    return page.replace(start, end + ROW_END.length(), list.toString());
  }

  /** The values as the placeholders %key% of a template take them. */
  protected static Map<String, String> placeholders(Map<String, ?> values) {
    Map<String, String> placeholders = new HashMap<>();
    values.forEach((key, value) -> placeholders.put("%" + key + "%", value == null ? null : String.valueOf(value)));
    return placeholders;
  }

  // --- The signing services (RemoteSignatureService) and their pages (TrustedListSignHandler) on
  // the hooks above: getResultSet -> getAllowedIds, processGet -> prepareDownload, processPost ->
  // startSigningFromUpload, rejectPut -> denyUnsupported, buildOutput -> renderPage. A page's
  // results with an "error" answer 400 with the page, with a "download" (an HttpResponse) the file.

  private static final SignatureProcessStore processStore = new SignatureProcessStore();

  /** The session of the logged-in user. */
  protected final ServiceFactory sessionContext = getServiceFactory();
  protected final ServiceFactory ownSessionContext = sessionContext;
  /** The account statuses allowed: active users. */
  protected Set<Integer> allowedIds = ALLOWED_IDS;
  /** What the page shows. */
  protected Map<String, Object> results = new HashMap<>();
  /** The documents a remote signature started so far and in all, the one at hand, and whether to stop. */
  protected int cancelCount;
  protected int totalCount;
  protected String currentDocumentName;
  protected volatile boolean canceled;

  /** The signature processes of the server. */
  protected static SignatureProcessStore getProcessStore() {
    return processStore;
  }

  protected Set<Integer> getAllowedIds() {
    return allowedIds;
  }

  protected void prepareDownload(RequestContext context, Connection connection)
      throws SQLException, HttpException, ServiceException {
    throw unsupportedMethod();
  }

  protected void startSigningFromUpload(RequestContext context, Connection connection)
      throws SQLException, HttpException, ServiceException {
    throw unsupportedMethod();
  }

  protected void denyUnsupported(RequestContext context, Connection connection) throws ServiceException {
    throw unsupportedMethod();
  }

  /** The page of the results; null for the JSON of {@link #result}. */
  public StringBuilder renderPage() {
    return null;
  }

  @Override
  public ResponseHandler createResponseHandler(RequestContext ctx, Connection dbCn) {
    return results.get("error") == null ? super.createResponseHandler(ctx, dbCn)
        : new ResponseHandler(400, renderPage(), "text/html");
  }

  @Override
  protected void sendResult(int status, CharSequence body, String mimeType) {
    if (status == 200 && results.get("download") instanceof HttpResponse) {
      sendContent(200, (HttpResponse) results.get("download"), false, true, false);
    } else {
      super.sendResult(status, body, mimeType);
    }
  }

  protected ServiceException buildUnsupportedError() {
    return unsupportedMethod();
  }

  protected void addError(String message) {
    results.put("error", message);
  }

  /** The path segment after the resource's name at the index: a process id. */
  protected String getProcessIdAt(int index) {
    return getPathSegmentCount() > index ? getPathSegment(index) : null;
  }

  protected String firstParamValue(String name) {
    return getParam(name);
  }

  protected RequestContext getContext() {
    return RequestContext.current();
  }

  /** The session whose user signs. */
  protected ServiceFactory getSecPkiContext() {
    return sessionContext;
  }

  /** The SecSign ID of the user, null for none. */
  protected SecSignID getSecSignIdentity(Long userId, RequestContext context, Connection connection) throws SQLException {
    return new SecSignIdDao(context, sessionContext).findByUserId(userId, connection);
  }

  /** The profile of the SecSign ID, null for none. */
  protected IdProfile getIdProfile(SecSignID secSignId, RequestContext context, Connection connection) throws SQLException {
    return secSignId == null ? null : new IdProfileDao(context, sessionContext).find(secSignId, connection);
  }

  /** The signature options of the request: its parameters. */
  protected Map<String, Object> getSigOptions() {
    return getParameters();
  }

  /** The path of the resource, e.g. "/rest/v1/Signature". */
  protected String getItemUrlBase() {
    String path = getPath().getPath();
    return "/" + RestRequestLoader.getRestBasePath(path) + StringUtil.split(RestRequestLoader.stripRestBasePath(path), '/')[0];
  }

  /** The results as placeholders %key% of a page; %error% is empty without error. */
  protected Map<String, Object> createTemplateMap(Map<String, Object> values) {
    Map<String, Object> map = new HashMap<>();
    map.put("%error%", null);
    values.forEach((key, value) -> map.put("%" + key + "%", value));
    return map;
  }

  /** The session, which the stores are created with. */
  protected UserSession getDbOptions() {
    return getConnection();
  }

  /** The server setting of the name, null when not set. */
  protected String getConfigValue(String name) {
    return RequestContext.current().getSettings().getProperties().getString(name, null);
  }

  protected String getLocale() {
    return getLanguage();
  }

  /** The URL of the server for links (server.url). */
  protected String getBaseUrl() {
    return RequestContext.current().getSettings().getServerUrl(getOrgId());
  }

  protected WorkflowConf getWorkflowConf(Long orgId, RequestContext context, Connection connection)
      throws HttpException, SQLException, ServiceException {
    return new WorkflowConfigDao(null, null).loadByOrgId(orgId, connection);
  }

  /** The user who signs: the logged-in user, null without login. */
  protected Long getSignerId() {
    return sessionContext == null ? null : sessionContext.getUserId();
  }

  protected Long getSessionOrgId() {
    return sessionContext.getOrgId();
  }

  /** The message text of the number with the placeholders replaced. */
  protected String getMessage(String id, Map<String, String> replacements) {
    StringBuilder text = new StringBuilder(Messages.get(Integer.parseInt(id)));
    StringUtil.replaceAll(text, replacements);
    return text.toString();
  }

  protected ServiceException createException(String message) {
    return new ServiceException(message, 500);
  }

  protected ServiceException wrapException(String message, Exception cause) {
    return new ServiceException(message + ": " + cause.getMessage(), 500, cause);
  }

  protected static ServiceException notFound(String type, Object id) {
    return new ServiceException("The " + type + " '" + id + "' does not exist.", 404);
  }

  /** True when the session holds one of the rights. */
  protected boolean hasAnyRight(String... rights) {
    return java.util.Arrays.stream(rights).anyMatch(sessionContext::hasPermission);
  }

  /** The number of a parameter; another text is a bad request (400). */
  protected static int parseIntParam(String value) throws ServiceException {
    try {
      return Integer.parseInt(value.trim());
    } catch (NumberFormatException e) {
      throw new ServiceException("'" + value + "' is not a number.", 400);
    }
  }

  /** The value of the key as a number, null when missing. */
  protected static Integer getInteger(String key, Map<?, ?> values) {
    Object value = values.get(key);
    return value == null ? null : Integer.valueOf(String.valueOf(value));
  }

  /** True for the value true or "true" of the key. */
  protected static boolean getBoolean(String key, Map<?, ?> values) {
    return "true".equals(String.valueOf(values.get(key)));
  }

  /** The settings of the documents that the request's JSON body gives, whole numbers as Long; null for none. */
  @SuppressWarnings("unchecked")
  protected Map<String, Object> getDocumentSettings() {
    String json = getRequest().getJson();
    return json == null ? null : (Map<String, Object>) withLongs(new JSONObject(json).toMap());
  }

  @SuppressWarnings("unchecked")
  private static Object withLongs(Object value) {
    if (value instanceof Map) {
      ((Map<String, Object>) value).replaceAll((key, v) -> withLongs(v));
    } else if (value instanceof List) {
      ((List<Object>) value).replaceAll(BaseRestHandler::withLongs);
    }
    return value instanceof Integer ? Long.valueOf((Integer) value) : value;
  }

  /** The answer of a started remote signature, which the caller fills. */
  protected Map<String, Object> getPortfolioRedirectMap(RemoteSigProv provider) {
    return new HashMap<>();
  }
}
