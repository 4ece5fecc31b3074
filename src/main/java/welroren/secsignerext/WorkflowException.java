package welroren.secsignerext;

/**
 * The general checked exception of the server, with an optional error code (0 when none is set).
 */
public class WorkflowException extends Exception {

  private static final long serialVersionUID = 1L;

  private final int errorCode;

  /** The tries the card reports left for the PIN; null when it reported none. */
  private Integer retryCount;

  public WorkflowException(String message) {
    this(message, 0, null);
  }

  public WorkflowException(String message, int errorCode) {
    this(message, errorCode, null);
  }

  public WorkflowException(String message, Throwable cause) {
    this(message, 0, cause);
  }

  public WorkflowException(String message, int errorCode, Throwable cause) {
    super(message, cause);
    this.errorCode = errorCode;
  }

  public WorkflowException(int errorCode, String message) {
    this(message, errorCode, null);
  }

  public WorkflowException(int errorCode, String message, int retryCount) {
    this(message, errorCode, null);
    this.retryCount = retryCount;
  }

  public Integer getRetryCount() {
    return retryCount;
  }

  public int getErrorCode() {
    return errorCode;
  }
}
