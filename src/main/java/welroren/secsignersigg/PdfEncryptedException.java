package welroren.secsignersigg;

import welroren.secsignerext.PdfException;

/**
 * A PDF document that cannot be read for its encryption; the code tells why (1000: the user
 * password is missing).
 */
public class PdfEncryptedException extends PdfException {

  private static final long serialVersionUID = 1L;

  private final int errorCode;

  public PdfEncryptedException(String message, int errorCode) {
    super(message, null);
    this.errorCode = errorCode;
  }

  public int getErrorCode() {
    return errorCode;
  }
}
