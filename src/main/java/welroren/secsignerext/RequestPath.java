package welroren.secsignerext;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The decoded path of a request (without the leading '/' and without the query) and the kinds of
 * request it names.
 */
public class RequestPath {

  /** The page names -> the classes that serve them. */
  private static final Properties PAGE_CLASSES = new Properties();

  static {
    try (InputStream in = RequestPath.class.getResourceAsStream("/page-classes.properties")) {
      PAGE_CLASSES.load(in);
    } catch (IOException | NullPointerException e) {
      throw new ExceptionInInitializerError("Cannot read the page table page-classes.properties: " + e);
    }
  }

  private final String path;
  private final String query;

  /**
   * @throws IllegalArgumentException when the path cannot be decoded
   */
  public RequestPath(RequestParams request) {
    String url = request.getRequestUrl();
    int q = url.indexOf('?');
    query = q < 0 ? null : url.substring(q + 1);
    String raw = q < 0 ? url : url.substring(0, q);
    if (raw.startsWith("http://") || raw.startsWith("https://")) {
      int slash = raw.indexOf('/', raw.indexOf("//") + 2);
      raw = slash < 0 ? "/" : raw.substring(slash);
    }
    String decoded = URLDecoder.decode(raw.replace("+", "%2B"), StandardCharsets.UTF_8);
    path = decoded.startsWith("/") ? decoded.substring(1) : decoded;
  }

  /** The path, e.g. "rest/v1/SecSignId/5". */
  public String getPath() {
    return path;
  }

  /** The query after '?', null without one. */
  public String getQuery() {
    return query;
  }

  /** The file a static request names; the empty path names "index.html". */
  public String getFilePath() {
    return path.isEmpty() ? "index.html" : path;
  }

  public boolean isRestRequest() {
    return path.startsWith("rest/");
  }

  /** A page: the empty path, an HTML file or a page of the page table (see {@link #getPageClassName()}). */
  public boolean isPageRequest() {
    return path.isEmpty() || path.endsWith(".html") || getPageClassName() != null;
  }

  /**
   * The class of the page that the path's first segment names in the page table (resource
   * page-classes.properties), e.g. "WorkflowPortfolio/pid/12"; null for none.
   */
  public String getPageClassName() {
    return PAGE_CLASSES.getProperty(path.split("/", 2)[0]);
  }

  public boolean isMetricsRequest() {
    return path.equals("metrics");
  }

  // --- the request handlers: mobile auth, PKI API, SMS callback, OpenID Connect, eID

  public boolean isMobileAuthRequest() {
    return path.equals("mobileauth");
  }

  /** The PKI API: SOAP at "SOAP", serialized Java objects at "api". */
  public boolean isApiRequest() {
    return isSoapRequest() || path.equals("api");
  }

  public boolean isSoapRequest() {
    return path.equals("SOAP");
  }

  public boolean isWebSmsCallback() {
    return path.equals("websms/callback");
  }

  /** The endpoint named by an OpenID Connect path "oidc/&lt;realm id&gt;/&lt;endpoint&gt;", null for other paths. */
  private String getOidcEndpoint() {
    String[] parts = path.split("/", 3);
    return parts.length == 3 && parts[0].equals("oidc") && parts[1].matches("\\d+") ? parts[2] : null;
  }

  public boolean isOidcRequest() {
    return getOidcEndpoint() != null;
  }

  public boolean isAuthorizeRequest() {
    return "authorize".equals(getOidcEndpoint());
  }

  public boolean isAuthorizeDone() {
    return "authorize-done".equals(getOidcEndpoint());
  }

  public boolean isAuthorizeCancel() {
    return "authorize-cancel".equals(getOidcEndpoint());
  }

  public boolean isTokenEndpoint() {
    return "token".equals(getOidcEndpoint());
  }

  public boolean isUserInfoEndpoint() {
    return "userinfo".equals(getOidcEndpoint());
  }

  public boolean isDiscoveryEndpoint() {
    return ".well-known/openid-configuration".equals(getOidcEndpoint());
  }

  public boolean isJwksEndpoint() {
    return "jwks".equals(getOidcEndpoint());
  }

  public boolean isIntrospectionEndpoint() {
    return "introspect".equals(getOidcEndpoint());
  }

  public boolean isEndSessionEndpoint() {
    return "logout".equals(getOidcEndpoint());
  }

  public boolean isEidRequest() {
    return path.equals("eid") || path.startsWith("eid/");
  }

  public boolean isEidPersonalization() {
    return path.equals("eid/personalization");
  }

  public boolean isEidSigning() {
    return path.equals("eid/signing");
  }

  /** Any eID path: the direct eID service answers those that are no personalization or signing. */
  public boolean isEidDefault() {
    return isEidRequest();
  }

  public boolean isJsonPath() {
    return path.endsWith(".json");
  }

  /** Requests of static resources and metrics are logged at the protocol level only. */
  public boolean isQuietLogging() {
    return isMetricsRequest() || StringUtil.endsWithAny(path, ".css", ".js", ".png", ".gif", ".svg", ".ico", ".woff", ".woff2");
  }

  @Override
  public String toString() {
    return query == null ? path : path + "?" + query;
  }
}
