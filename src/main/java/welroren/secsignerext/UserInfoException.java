package welroren.secsignerext;

/**
 * An error of the OpenID Connect userinfo endpoint (RFC 6750 3.1): code 1 invalid_request (HTTP
 * 400), code 2 invalid_token (HTTP 401).
 */
public class UserInfoException extends Exception {

  private static final long serialVersionUID = 1L;

  private final int code;

  public UserInfoException(String message, int code) {
    super(message);
    this.code = code;
  }

  public String getErrorCode() {
    return code == 1 ? "invalid_request" : "invalid_token";
  }

  public int getHttpStatus() {
    return code == 1 ? 400 : 401;
  }
}
