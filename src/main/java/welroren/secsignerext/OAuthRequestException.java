package welroren.secsignerext;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * An OAuth 2.0 error of an OpenID Connect request. The code names the OAuth error (RFC 6749
 * 4.1.2.1 and 5.2): 1 invalid_request, 2 unauthorized_client, 3 access_denied,
 * 4 unsupported_response_type, 5 invalid_scope, 6 server_error, 7 temporarily_unavailable,
 * 8 invalid_grant, 9 unsupported_grant_type. With a redirect URI the error goes back to the client.
 */
public class OAuthRequestException extends Exception {

  private static final long serialVersionUID = 1L;
  private static final String[] ERRORS = {null, "invalid_request", "unauthorized_client", "access_denied",
      "unsupported_response_type", "invalid_scope", "server_error", "temporarily_unavailable", "invalid_grant",
      "unsupported_grant_type"};

  private final int code;
  private final String redirectUri;
  private final String state;

  public OAuthRequestException(String message, int code) {
    this(message, code, null, null);
  }

  /**
   * @param redirectUri the client's redirect URI that gets the error, null for none
   * @param state the client's state, sent back with the error
   */
  public OAuthRequestException(String message, int code, String redirectUri, String state) {
    super(message);
    this.code = code;
    this.redirectUri = redirectUri;
    this.state = state;
  }

  /** The OAuth error name, e.g. "invalid_grant". */
  public String getErrorCode() {
    return ERRORS[code];
  }

  public boolean hasRedirect() {
    return redirectUri != null;
  }

  /** The redirect URI with the error and the state as query parameters. */
  public String getRedirectUrl() {
    return redirectUri + (redirectUri.contains("?") ? "&" : "?") + "error=" + getErrorCode()
        + (state == null ? "" : "&state=" + URLEncoder.encode(state, StandardCharsets.UTF_8));
  }
}
