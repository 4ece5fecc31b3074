package welroren.secsignersigg;

/**
 * A document's signatures cannot be read; the code tells why (-9: the document holds none).
 */
public class SignatureVerificationException extends Exception {

  private static final long serialVersionUID = 1L;

  private final int errorCode;

  public SignatureVerificationException(String message, int errorCode) {
    super(message);
    this.errorCode = errorCode;
  }

  public int getErrorCode() {
    return errorCode;
  }
}
