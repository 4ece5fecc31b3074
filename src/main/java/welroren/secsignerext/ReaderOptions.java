package welroren.secsignerext;

/**
 * The settings of a card reader's session: the access code (CAN) that opens an ID card with PACE.
 */
public class ReaderOptions {

  private final String accessCode;

  public ReaderOptions(String accessCode) {
    this.accessCode = accessCode;
  }

  /** The card access number printed on the ID card; null when none is known. */
  public String getAccessCode() {
    return accessCode;
  }
}
