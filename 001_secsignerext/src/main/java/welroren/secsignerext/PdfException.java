package welroren.secsignerext;

/**
 * An error in a PDF document that is read or changed.
 */
public class PdfException extends Exception {

  private static final long serialVersionUID = 1L;

  public PdfException(String message) {
    super(message);
  }
}
