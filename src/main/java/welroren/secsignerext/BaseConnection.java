package welroren.secsignerext;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;

/**
 * The base of an uplink HTTP(S) connection: the request's URL, method, headers, body and its
 * content type, the timeout and the validator of the server certificate. The constructor hands
 * the URL to {@link #initUrl(Request)} and then calls {@link #prepare()}.
 */
public abstract class BaseConnection {

  /** The headers to append to the request, null for none. */
  protected final Map<String, String> requestHeaders;
  private final String requestMethod;
  private final int timeoutMillis;
  private final byte[] payload;
  private final String requestContentType;
  private final CertificateValidator certificateValidator;
  private final boolean https;

  /**
   * @param url the URL to call
   * @param requestMethod the HTTP method, null for the default
   * @param timeoutMillis the milliseconds to wait for the answer
   * @param requestHeaders the headers to append, null for none
   * @param payload the request body, null for none
   * @param requestContentType the content type of the body, null for none
   * @param certificateValidator the validator of the server certificate, null for the default one
   */
  protected BaseConnection(String url, String requestMethod, int timeoutMillis, Map<String, String> requestHeaders,
      byte[] payload, String requestContentType, CertificateValidator certificateValidator)
      throws MalformedURLException {
    this.requestMethod = requestMethod;
    this.timeoutMillis = timeoutMillis;
    this.requestHeaders = requestHeaders;
    this.payload = payload;
    this.requestContentType = requestContentType;
    this.certificateValidator = certificateValidator;
    this.https = url.regionMatches(true, 0, "https:", 0, 6);
    initUrl(new Request(url));
    prepare();
  }

  /** Takes the URL of the request; throws for a malformed one. */
  protected abstract void initUrl(Request request) throws MalformedURLException;

  /** Makes the connection ready once the URL is set. */
  public abstract void prepare();

  /** Sends the request body, if there is one. */
  public abstract void writeRequestBody() throws IOException;

  /**
   * Waits for the answer, at most the timeout.
   *
   * @param streamContent true for a {@link StreamContent} over the response body, false for the body read into
   *          memory
   */
  public abstract HttpResponse getResponse(boolean streamContent) throws WorkflowException, IOException;

  /** The values of the response header, null when it is missing. */
  public abstract String[] getHeaderFields(String name);

  /** The certificates the HTTPS server presented. */
  public abstract CertificateHolder[] getServerCertificates() throws IOException;

  public String getRequestMethod() {
    return requestMethod;
  }

  public int getTimeoutMillis() {
    return timeoutMillis;
  }

  public byte[] getPayload() {
    return payload;
  }

  public String getRequestContentType() {
    return requestContentType;
  }

  public CertificateValidator getCertificateValidator() {
    return certificateValidator;
  }

  /** True when the URL's scheme is https. */
  public boolean isHttps() {
    return https;
  }
}
