package welroren.secsignersigg;

/**
 * An error of the signing services: a document cannot be prepared for signing.
 */
public class DocumentException extends Exception {

  private static final long serialVersionUID = 1L;

  public DocumentException(String message, Throwable cause) {
    super(message, cause);
  }
}
