package welroren.secsignerext;

/**
 * An error of an API or REST request. The code is an HTTP status (e.g. 400, 403, 404) or an API
 * error number (e.g. 1000007); 0 when none is given.
 */
public class ApiException extends Exception {

  private static final long serialVersionUID = 1L;

  private final int errorCode;

  public ApiException(String message) {
    this(message, 0, null);
  }

  public ApiException(String message, int errorCode) {
    this(message, errorCode, null);
  }

  public ApiException(String message, Throwable cause) {
    this(message, 0, cause);
  }

  public ApiException(String message, int errorCode, Throwable cause) {
    super(message, cause);
    this.errorCode = errorCode;
  }

  public int getErrorCode() {
    return errorCode;
  }

  /** The HTTP status to answer with: the code when it is one, else 400 (500 with a cause). */
  public int getHttpStatus() {
    if (errorCode >= 100 && errorCode < 600) {
      return errorCode;
    }
    return errorCode == 0 && getCause() != null ? 500 : 400;
  }
}
