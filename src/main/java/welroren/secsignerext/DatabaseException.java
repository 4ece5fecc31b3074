package welroren.secsignerext;

/**
 * An error in a query by example of a {@link BusinessObject}: a condition or statement that
 * cannot be built, or an object with nothing to store.
 */
public class DatabaseException extends Exception {

  private static final long serialVersionUID = 1L;

  public DatabaseException(String message) {
    super(message);
  }

  public DatabaseException(String message, Throwable cause) {
    super(message, cause);
  }
}
