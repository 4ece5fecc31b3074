package welroren.secsignersigg;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONObject;

import welroren.secsignerext.ApiException;
import welroren.secsignerext.HttpConnection;
import welroren.secsignerext.HttpServer;
import welroren.secsignerext.RequestContext;
import welroren.secsignerext.RequestParams;
import welroren.secsignerext.RequestPath;
import welroren.secsignerext.RestResourceBase;
import welroren.secsignerext.ServiceFactory;
import welroren.secsignerext.StringUtil;
import welroren.secsignerext.WorkflowException;
import welroren.user.bo.UserId;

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
    return ALLOWED_IDS;
  }

  protected void processGet(RequestContext context, Connection connection)
      throws SQLException, HttpException, ServiceException {
    throw unsupportedMethod();
  }

  protected void processPost(RequestContext context, Connection connection)
      throws SQLException, HttpException, ServiceException {
    throw unsupportedMethod();
  }

  protected void rejectPut(RequestContext context, Connection connection) throws ServiceException {
    throw unsupportedMethod();
  }

  /** A body of the handler's own; null for the JSON of {@link #result}. */
  public StringBuilder buildOutput() {
    return null;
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
}
