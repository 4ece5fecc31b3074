package welroren.secsignerext;

/**
 * A signature whose digest algorithm is no longer deemed secure.
 */
public class HashExpiredException extends Exception {

  private static final long serialVersionUID = 1L;

  public HashExpiredException(String message) {
    super(message);
  }
}
