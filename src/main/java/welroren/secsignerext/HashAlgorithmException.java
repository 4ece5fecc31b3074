package welroren.secsignerext;

/**
 * A hash algorithm that is not known.
 */
public class HashAlgorithmException extends Exception {

  private static final long serialVersionUID = 1L;

  public HashAlgorithmException(String message) {
    super(message);
  }
}
