package welroren.secsignersigg;

import welroren.secsignerext.ApiException;

/**
 * The REST error of this package's handlers: an {@link ApiException} whose code is the HTTP status.
 */
public class ServiceException extends ApiException {

  private static final long serialVersionUID = 1L;

  public ServiceException(String message, int statusCode) {
    super(message, statusCode);
  }

  // --- the signing services (RemoteSignatureService)

  public ServiceException(String message) {
    super(message);
  }

  public ServiceException(String message, Throwable cause) {
    super(message, cause);
  }

  public ServiceException(String message, int statusCode, Throwable cause) {
    super(message, statusCode, cause);
  }

  /** An error with a message number; the arguments are those of its text, which the message holds. */
  public ServiceException(String message, int code, String[] arguments) {
    super(message, code);
  }

  public int getStatusCode() {
    return getErrorCode();
  }

  /** Seconds after which the client may retry; 0: no retry is offered. */
  public int getRetryDelaySeconds() {
    return 0;
  }
}
