package welroren.secsignersigg;

import welroren.secsignerext.WorkflowException;

/**
 * The checked error of this package's handlers; it is a {@link WorkflowException}.
 */
public class HttpException extends WorkflowException {

  private static final long serialVersionUID = 1L;

  public HttpException(String message) {
    super(message);
  }

  public HttpException(String message, Throwable cause) {
    super(message, cause);
  }
}
