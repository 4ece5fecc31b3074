package welroren.secsignerext;

import java.io.IOException;

/**
 * Base of the handlers of non-REST endpoints: the handler's service() answers the request.
 */
public abstract class BaseRequestHandler extends HttpRequest {

  protected BaseRequestHandler(HttpConnection httpConnection, RequestParams requestParams, RequestPath requestPath,
      Long orgId, ServiceFactory serviceFactory) {
    super(httpConnection, requestParams, requestPath, orgId);
  }

  /** Answers the request. */
  protected abstract void service() throws IOException;

  @Override
  protected void processRequest() throws IOException {
    service();
  }

  /**
   * Sends the content with the status.
   *
   * @param alwaysClose closes the connection after the response
   * @param putToCache lets the client cache the content (ETag)
   * @param disallowMultithread unused: each connection writes its responses on its own thread
   */
  protected void sendResponse(int status, HttpResponse response, boolean alwaysClose, boolean putToCache,
      boolean disallowMultithread) {
    sendContent(status, response, putToCache, true, alwaysClose);
  }
}
