package welroren.secsignersigg;

/**
 * An error of the signing services: signing a document failed.
 */
public class SignatureException extends Exception {

  private static final long serialVersionUID = 1L;

  public SignatureException(String message, Throwable cause) {
    super(message, cause);
  }
}
