package welroren.secsignerext;

import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import welroren.common.GeneralOptions;

/**
 * The controller of the desktop signer: the look and window height of its dialogs, and the sign
 * unit of the card reader it watches ({@link SmartCardSignUnit}, whose card session is polled twice
 * a second). The driver of the card in the reader is the card manager that the dialogs' session asks
 * (getSmartCardMgr); the PIN entered in them goes to the unit (storePin).
 */
public class SecSignerController {

  private final SecSignerGui gui;
  private final int windowHeight;
  private String readerName;
  private Timer poller;
  private volatile SmartCardSignUnit unit;

  public SecSignerController(SecSignerGui gui, int windowHeight) {
    this.gui = gui;
    this.windowHeight = windowHeight;
  }

  /**
   * Opens the card reader with a sign unit, which looks for its card and is polled from now on; the
   * unit opened before is closed.
   *
   * @param readerName the reader; null for the first one
   */
  public synchronized void connect(String readerName) throws WorkflowException {
    closeSecSigner();
    this.readerName = readerName;
    SmartCardSignUnit newUnit = new SmartCardSignUnit(readerName, new DialogFactory(null),
        new SignConfig(new GeneralOptions(new Properties()), null), false, 0, 0);
    try {
      newUnit.initCardReader();
    } catch (SignException e) {
      throw new WorkflowException(e.getMessage(), e.getErrorCode());
    }
    unit = newUnit;
    poller = new Timer("Card reader", true);
    poller.schedule(new TimerTask() {
      @Override
      public void run() {
        synchronized (SecSignerController.this) {
          newUnit.hasAnyCertificate();
        }
      }
    }, 500, 500);
  }

  /** The reader given to connect; null for the first one. */
  public String getReaderName() {
    return readerName;
  }

  /** Stops watching the card reader and closes its sign unit. */
  public synchronized void closeSecSigner() {
    if (null != poller) {
      poller.cancel();
      poller = null;
    }
    if (null != unit) {
      try {
        unit.close();
      } catch (SignException e) {
        Log.warn(e.getMessage());
      }
      unit = null;
    }
  }

  /**
   * The driver of the card in the reader.
   *
   * @return null when no card (or one no driver supports) is inserted
   * @throws WorkflowException when no card reader is open
   */
  public CardChannel getSmartCardMgr() throws WorkflowException {
    SignUnit current = unit;
    if (null == current) {
      throw new WorkflowException("No card reader connected");
    }
    return current.getCard();
  }

  /** The sign units of the card readers; null when no reader is open. */
  public SignUnit[] getSignUnits() {
    SignUnit current = unit;
    return null == current ? null : new SignUnit[] {current};
  }

  /**
   * Hands the PIN entered to the sign unit: the card verifies it and the unit is cleared to sign. A
   * PIN the card refuses is logged.
   */
  public void storePin(byte[] pin) {
    SignUnit current = unit;
    if (null == current) {
      return;
    }
    try {
      current.storePin(pin);
      current.setClearedToSign();
    } catch (CardStatusException | WorkflowException | SignException e) {
      Log.warn("The PIN was not accepted: " + e.getMessage());
    }
  }

  public SecSignerGui getGui() {
    return gui;
  }

  /** The height of the dialogs' windows, in pixels. */
  public int getWindowHeight() {
    return windowHeight;
  }
}
