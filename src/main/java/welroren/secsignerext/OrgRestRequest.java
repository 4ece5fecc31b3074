package welroren.secsignerext;

import java.sql.Connection;

import org.json.JSONObject;

/**
 * Base of the REST resources of an organisation's objects, the organisation being the one of the
 * request's host: the path parameters are the ids of the objects, and a GET answers
 * {@link #result}, which {@link #loadResult} gives (by default the organisation).
 */
public abstract class OrgRestRequest extends RestResourceBase {

  /** What a GET answers, as JSON of its properties; null for the response data. */
  protected Object result;

  protected OrgRestRequest(HttpConnection connection, RequestParams params, RequestPath path, Long orgId,
      ServiceFactory serviceFactory) {
    super(connection, params, path, orgId, serviceFactory);
  }

  /** The organisation of the request (404 when there is none). */
  protected Object loadResult(RequestContext ctx, Connection dbCn) throws ApiException {
    try {
      return ctx.getOrganization(getOrgId(), dbCn);
    } catch (WorkflowException e) {
      throw new ApiException(e.getMessage(), 404, e);
    }
  }

  @Override
  public StringBuilder getAdditionalInfo() {
    return result == null ? null : new StringBuilder(new JSONObject(result).toString());
  }

  protected boolean hasIdParam() {
    return hasPathParameters();
  }

  protected int getIdParamCount() {
    return getPathParameterCount();
  }

  protected Long getIdParam(int index) {
    return getPathParameterAsLong(index);
  }

  protected ApiException entityNotFound(String entity, Object id) {
    return new ApiException("There is no " + entity + " with the id '" + id + "'.", 404);
  }

  protected ApiException invalidCount(String message) {
    return new ApiException(message, 500);
  }

  protected ApiException updateFailed(String message, Exception cause) {
    return new ApiException(message + ": " + cause.getMessage(), 500, cause);
  }

  protected ApiException invalidRequest() {
    return new ApiException("Invalid request '" + getPath() + "'.", 400);
  }
}
