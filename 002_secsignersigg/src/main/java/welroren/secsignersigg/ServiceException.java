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

  public int getStatusCode() {
    return getErrorCode();
  }

  /** Seconds after which the client may retry; 0: no retry is offered. */
  public int getRetryDelaySeconds() {
    return 0;
  }
}
