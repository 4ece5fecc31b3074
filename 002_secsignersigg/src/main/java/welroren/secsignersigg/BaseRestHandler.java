package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

import welroren.secsignerext.ApiException;
import welroren.secsignerext.HttpConnection;
import welroren.secsignerext.RequestContext;
import welroren.secsignerext.RequestParams;
import welroren.secsignerext.RequestPath;
import welroren.secsignerext.RestResourceBase;
import welroren.secsignerext.ServiceFactory;
import welroren.secsignerext.WorkflowException;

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
  protected abstract Set<Integer> getAllowedCodes();

  protected void loadData(RequestContext context, Connection connection)
      throws SQLException, HttpException, ServiceException {
    throw unsupportedMethod();
  }

  protected void saveData(RequestContext context, Connection connection)
      throws SQLException, HttpException, ServiceException {
    throw unsupportedMethod();
  }

  protected void deleteData(RequestContext context, Connection connection)
      throws SQLException, HttpException, ServiceException {
    throw unsupportedMethod();
  }

  public abstract StringBuilder getResponseBody();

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
}
