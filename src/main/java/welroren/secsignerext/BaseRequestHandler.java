package welroren.secsignerext;

import java.io.IOException;

import welroren.secpki.api.ApiProcessor;

/**
 * Base of the handlers of non-REST endpoints: the handler's service() answers the request.
 */
public abstract class BaseRequestHandler extends HttpRequest {

  /** The connection the request came on. */
  protected final HttpConnection httpConnection;
  private ApiProcessor processor;

  protected BaseRequestHandler(HttpConnection httpConnection, RequestParams requestParams, RequestPath requestPath,
      Long orgId, ServiceFactory serviceFactory) {
    super(httpConnection, requestParams, requestPath, orgId);
    this.httpConnection = httpConnection;
  }

  /** Answers the request. */
  protected abstract void service() throws IOException;

  @Override
  protected void processRequest() throws IOException {
    service();
  }

  public RequestPath getRequestPath() {
    return getPath();
  }

  /** The URL of this server as the client addressed it (its Host header), e.g. "http://host:8080". */
  protected String getBaseUrl() {
    return "http://" + getRequestParams().getHost();
  }

  /** The PKI API processor of this request, created on first use. */
  protected ApiProcessor getProcessor() {
    if (processor == null) {
      processor = new ApiProcessor();
    }
    return processor;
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

  /** Sends the bytes with the status, typed as the request's body (application/octet-stream without one). */
  protected void sendResponse(int status, byte[] body) {
    String type = getRequestParams().getHeader("Content-Type");
    sendContent(status, new HttpResponse(null, type == null ? "application/octet-stream" : type, body, null, null, null),
        false, true, false);
  }
}
