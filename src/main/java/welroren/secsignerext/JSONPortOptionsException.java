package welroren.secsignerext;

/**
 * Values cannot be written as JSON options of an archived document or a bulk signing process.
 */
public class JSONPortOptionsException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public JSONPortOptionsException(String message, Throwable cause) {
    super(message, cause);
  }
}
