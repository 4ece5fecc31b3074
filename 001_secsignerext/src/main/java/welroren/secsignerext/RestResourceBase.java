package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

import org.json.JSONObject;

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
  }

  /** The session of the logged-in user, null without login. */
  public ServiceFactory getServiceFactory() {
    return serviceFactory;
  }

  /**
   * The account statuses (see {@link ServiceFactory#getStatusId()}) of the users that may use the
   * resource; an empty set lets anybody in, without login.
   */
  protected abstract Set<Integer> getAllowedStatusIds();

  /** Reads what a GET answers. */
  protected void initialize(RequestContext ctx, Connection dbCn) throws SQLException, WorkflowException, ApiException {
    throw unsupportedOperation();
  }

  /** Carries out a POST or PUT. */
  protected void update(RequestContext ctx, Connection dbCn) throws SQLException, WorkflowException, ApiException {
    throw unsupportedOperation();
  }

  /** Carries out a DELETE. */
  protected void delete(RequestContext ctx, Connection dbCn) throws SQLException, WorkflowException, ApiException {
    throw unsupportedOperation();
  }

  /** The body of the answer, null for the empty JSON object. */
  public StringBuilder getDebugInfo() {
    return null;
  }

  /** The answer: status 200 with {@link #getDebugInfo()}, as HTML when it starts with '&lt;'. */
  public ResponseHandler createResult(RequestContext ctx, Connection dbCn) {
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
}
