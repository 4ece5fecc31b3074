package welroren.secsignerext;

/**
 * Base of the handlers that serve a logged-in user's session; the connection registers the
 * handler in the request context while it is processed.
 */
public abstract class RequestCodeResolver extends HttpRequest {

  protected RequestCodeResolver(HttpConnection connection, RequestParams params, RequestPath path, Long orgId,
      ServiceFactory serviceFactory) {
    super(connection, params, path, orgId);
  }
}
