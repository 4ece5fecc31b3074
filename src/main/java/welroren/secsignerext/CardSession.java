package welroren.secsignerext;

import java.beans.PropertyVetoException;
import java.sql.Connection;
import java.util.Arrays;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;

import welroren.common.GeneralOptions;

/**
 * The session with one card reader: it watches the reader for cards, opens the driver of a card
 * inserted and tells the listener. Cards are known by their ATR (ID cards; the CardOS family, whose
 * token info tells D-Trust cards from others) or else by the AID of their root (gematik cards).
 */
public class CardSession {

  /** The ATR of the German ID card (nPA). */
  private static final byte[] ATR_NPA = {0x3B, (byte) 0x8A, (byte) 0x80, 0x01, (byte) 0x80, 0x31, (byte) 0xF8, 0x73,
      (byte) 0xF7, 0x41, (byte) 0xE0, (byte) 0x82, (byte) 0x90, 0x00, 0x75};
  /** The start of the ATRs of CardOS cards. */
  private static final byte[] ATR_CARDOS = {0x3B, (byte) 0xD2, 0x18, 0x00, (byte) 0x81, 0x31, (byte) 0xFE, 0x58,
      (byte) 0xC9};

  private final CardReaderFactory readerFactory;
  private final String readerName;
  private final boolean secureSession;
  private final CardEventListener listener;
  private final PinListener pinListener;
  private final ReaderOptions readerOptions;
  private final Connection con;
  private final boolean readCertificates;
  private final StorageOptions storageOptions;
  private final MessageListener messageListener;

  private CardTerminal terminal;
  private ActiveApplet applet;

  /**
   * @param readerName the reader; null for the first one
   * @param secureSession holds the card for this session alone (exclusive access)
   * @param listener told of the cards inserted and removed
   * @param pinListener handed on to the listener
   * @param readerOptions the access code of ID cards
   * @param con the database connection handed on to the listener, or null
   * @param options the signer's general options, or null
   * @param readCertificates ID cards are opened for signatures (PACE with the access code); else
   *        for authentication only
   * @param storageOptions the PIN cache of the session's cards
   * @param messageListener shows what a card does while it takes time
   */
  public CardSession(CardReaderFactory readerFactory, String readerName, boolean secureSession,
      CardEventListener listener, PinListener pinListener, ReaderOptions readerOptions, Connection con,
      GeneralOptions options, boolean readCertificates, StorageOptions storageOptions, MessageListener messageListener) {
    this.readerFactory = readerFactory;
    this.readerName = readerName;
    this.secureSession = secureSession;
    this.listener = listener;
    this.pinListener = pinListener;
    this.readerOptions = readerOptions;
    this.con = con;
    this.readCertificates = readCertificates;
    this.storageOptions = null == storageOptions ? new StorageOptions() : storageOptions;
    this.messageListener = messageListener;
  }

  /**
   * Opens the reader.
   *
   * @param detect looks for a card at once
   */
  public void connect(boolean detect) throws WorkflowException {
    terminal = readerFactory.getTerminal(readerName);
    Log.info("Card reader " + terminal.getName() + " connected");
    if (detect) {
      poll();
    }
  }

  /** Looks whether a card was inserted or removed and tells the listener; the reader is opened first if it is not. */
  public void poll() {
    if (null == terminal) {
      try {
        terminal = readerFactory.getTerminal(readerName);
      } catch (WorkflowException e) {
        return;
      }
    }
    boolean present;
    try {
      present = terminal.isCardPresent();
    } catch (CardException e) {
      Log.warn("Cannot poll the card reader " + terminal.getName() + ": " + e.getMessage());
      return;
    }
    if (present && null == applet) {
      inserted();
    } else if (!present && null != applet) {
      close();
      listener.onCardRemoved();
    }
  }

  private void inserted() {
    CardChannel card = null;
    Card connection = null;
    try {
      connection = terminal.connect("*");
      if (secureSession) {
        connection.beginExclusive();
      }
      applet = ActiveApplet.open(connection);
      card = detect();
      Log.notice(card.getCardName() + " inserted in " + terminal.getName());
    } catch (CardException | CardStatusException | WorkflowException e) {
      Log.warn("The card in " + terminal.getName() + " cannot be used: " + e.getMessage());
      if (null == applet && null != connection) {
        try {
          connection.disconnect(false);
        } catch (CardException ignored) {
          // the connection is dropped either way
        }
      }
    }
    try {
      listener.onCardInserted(card, pinListener, con);
    } catch (PropertyVetoException | WorkflowException e) {
      Log.warn("The card in " + terminal.getName() + " was refused: " + e.getMessage());
    }
  }

  /** Opens the driver of the card. */
  private CardChannel detect() throws CardStatusException, WorkflowException {
    byte[] atr = applet.getAtr();
    if (Arrays.equals(ATR_NPA, atr)) {
      return new NpaCard(this, readCertificates, null == readerOptions ? null : readerOptions.getAccessCode(),
          messageListener);
    }
    if (atr.length > ATR_CARDOS.length && Arrays.equals(ATR_CARDOS, Arrays.copyOf(atr, ATR_CARDOS.length))) {
      CardOsPin pinObject = new CardOsPin(this);
      if (pinObject.getTokenInfo().startsWith("D-TRUST")) {
        return DTrustV41Card.openCard(this, storageOptions);
      }
      return pinObject;
    }
    return GematikCard.openCard(this);
  }

  /** The connection to the card inserted; null when none is. */
  public ActiveApplet getActiveApplet() {
    return applet;
  }

  public StorageOptions getStorageOptions() {
    return storageOptions;
  }

  /** The name of the reader; null before it is opened. */
  public String getReaderName() {
    return null == terminal ? null : terminal.getName();
  }

  /** Stops what the card does for the session: ends the connection to it. */
  public void interrupt() {
    close();
  }

  /** Ends the connection to the card. */
  public void close() {
    if (null != applet) {
      applet.close();
      applet = null;
    }
  }
}
