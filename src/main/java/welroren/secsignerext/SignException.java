package welroren.secsignerext;

/**
 * A signature that could not be made: its error code (0 when none is set) and whether trying again
 * (e.g. with another sign unit) may succeed.
 */
public class SignException extends Exception {

  private static final long serialVersionUID = 1L;

  private final int errorCode;
  private final boolean retryable;

  public SignException(int errorCode, boolean retryable, String message) {
    super(message);
    this.errorCode = errorCode;
    this.retryable = retryable;
  }

  public SignException(boolean retryable, String message) {
    this(0, retryable, message);
  }

  public int getErrorCode() {
    return errorCode;
  }

  public boolean isRetryable() {
    return retryable;
  }
}
