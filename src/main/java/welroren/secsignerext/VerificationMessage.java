package welroren.secsignerext;

/**
 * A finding of a signature verification, e.g. why it failed.
 */
public class VerificationMessage {

  private final String text;

  public VerificationMessage(String text) {
    this.text = text;
  }

  @Override
  public String toString() {
    return text;
  }
}
