package welroren.secsignerext;

import java.awt.TextField;
import java.nio.charset.StandardCharsets;

/**
 * Asks for the PIN of the card (with isPuk its PUK). In the signer's session OK hands it to the
 * session (onOk); a dialog built for a card keeps it for getPin, which waits for it while the dialog
 * shows (null when cancelled).
 */
public class PinEntryDialog extends SecSignerDialog implements PinDialog {

  private static final long serialVersionUID = 1L;

  private final boolean isPuk;
  /** The name of the secret asked for. */
  protected String secretName;
  private final TextField field = secretField();
  private Integer minLength;
  private Integer maxLength;
  private volatile String pin;
  private volatile boolean closed;
  private final Object entry = new Object();
  /** OK only hands on the PIN: the side that uses it with the card closes the dialog when done. */
  boolean closedByCard;

  public PinEntryDialog(boolean isPuk) {
    this.isPuk = isPuk;
    secretName = Messages.get(isPuk ? 92001605 : 92001604);
  }

  @Override
  public void initialize() {
    super.initialize();
    addField(secretName, field);
  }

  /** The shortest and longest entry OK takes; null: any. */
  void setLengths(Integer minLength, Integer maxLength) {
    this.minLength = minLength;
    this.maxLength = maxLength;
  }

  @Override
  protected void confirm() {
    String entered = field.getText();
    if (null != minLength && (entered.length() < minLength || entered.length() > maxLength)) {
      setMessage("The " + secretName + " has " + minLength + " to " + maxLength + " digits.");
      return;
    }
    synchronized (entry) {
      pin = entered;
      entry.notifyAll();
    }
    if (null == session) {
      if (!closedByCard) {
        dispose();
      }
      return;
    }
    byte[] bytes = entered.getBytes(StandardCharsets.UTF_8);
    session.onOk(isPuk ? null : bytes, null, isPuk ? bytes : null);
  }

  /**
   * The PIN entered; while the dialog shows (or is about to, for three seconds), it waits for the entry.
   * Null when the dialog was closed without one.
   */
  @Override
  public String getPin() {
    long shortly = System.currentTimeMillis() + 3000;
    synchronized (entry) {
      while (null == pin && !closed && (isShowing() || System.currentTimeMillis() < shortly)) {
        try {
          entry.wait(100);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          return null;
        }
      }
      return pin;
    }
  }

  @Override
  public void dispose() {
    synchronized (entry) {
      closed = true;
      entry.notifyAll();
    }
    super.dispose();
  }
}
