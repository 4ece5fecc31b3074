package welroren.secsignerext;

import java.sql.Connection;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The controller of the desktop signer: the look and window height of its dialogs, and the card
 * reader it watches (a {@link CardSession} polled twice a second). The driver of the card in the
 * reader is the card manager that the dialogs' session asks (getSmartCardMgr).
 */
public class SecSignerController implements CardEventListener {

  private final SecSignerGui gui;
  private final int windowHeight;
  private String readerName;
  private CardSession cardSession;
  private Timer poller;
  private volatile CardChannel card;

  public SecSignerController(SecSignerGui gui, int windowHeight) {
    this.gui = gui;
    this.windowHeight = windowHeight;
  }

  /**
   * Opens the card reader, looks for its card and watches it from now on; the reader opened before
   * is closed.
   *
   * @param readerName the reader; null for the first one
   */
  public synchronized void connect(String readerName) throws WorkflowException {
    closeSecSigner();
    this.readerName = readerName;
    CardSession session = new CardSession(new CardReaderFactory(), readerName, false, this, null, null, null, true,
        null, null);
    session.connect(true);
    cardSession = session;
    poller = new Timer("Card reader", true);
    poller.schedule(new TimerTask() {
      @Override
      public void run() {
        synchronized (SecSignerController.this) {
          session.poll();
        }
      }
    }, 500, 500);
  }

  /** The reader given to connect; null for the first one. */
  public String getReaderName() {
    return readerName;
  }

  /** Stops watching the card reader and closes it. */
  public synchronized void closeSecSigner() {
    if (null != poller) {
      poller.cancel();
      poller = null;
    }
    if (null != cardSession) {
      cardSession.close();
      cardSession = null;
    }
    card = null;
  }

  /**
   * The driver of the card in the reader.
   *
   * @return null when no card (or one no driver supports) is inserted
   * @throws WorkflowException when no card reader is open
   */
  public CardChannel getSmartCardMgr() throws WorkflowException {
    if (null == cardSession) {
      throw new WorkflowException("No card reader connected");
    }
    return card;
  }

  /** The sign units of the cards in the readers: none until the signing layer (SignUnit) is built. */
  public Object[] getSignUnits() {
    return null;
  }

  public SecSignerGui getGui() {
    return gui;
  }

  /** The height of the dialogs' windows, in pixels. */
  public int getWindowHeight() {
    return windowHeight;
  }

  @Override
  public void onCardInserted(CardChannel inserted, PinListener pinListener, Connection con) {
    card = inserted;
    Log.info(null == inserted ? "A card no driver supports was inserted" : "Card " + inserted.getCardName() + " ready");
  }

  @Override
  public void onCardRemoved() {
    card = null;
    Log.info("Card removed");
  }
}
