package welroren.secsignerext;

/**
 * No key could be derived from the secret or key material given.
 */
public class KeyDerivationException extends Exception {

  private static final long serialVersionUID = 1L;

  public KeyDerivationException(String message) {
    super(message);
  }
}
