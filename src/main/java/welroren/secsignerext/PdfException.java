package welroren.secsignerext;

/**
 * An error of the PDF layer: a document that cannot be read or changed as asked. It is unchecked,
 * as the PDF calls of the signing services report it wherever they are made.
 */
public class PdfException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public PdfException(String message, Throwable cause) {
    super(message, cause);
  }
}
