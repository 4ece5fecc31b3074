package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;

/**
 * The connection to a card in its reader over javax.smartcardio: command APDUs on the basic channel,
 * and the reader's features of PC/SC part 10 (PIN entry at its PIN pad) as control commands.
 */
public class ActiveApplet {

  private static final int FEATURE_VERIFY_PIN_DIRECT = 0x06;
  private static final int FEATURE_MODIFY_PIN_DIRECT = 0x07;
  /** The feature of readers that run PACE. */
  protected static final int FEATURE_EXECUTE_PACE = 0x20;

  protected final Card card;
  private final javax.smartcardio.CardChannel channel;
  /** The reader's features: their control codes by feature tag. */
  private final Map<Integer, Integer> features;

  protected ActiveApplet(Card card, Map<Integer, Integer> features) {
    this.card = card;
    this.channel = card.getBasicChannel();
    this.features = features;
  }

  /** The connection to the card: a {@link ComfortReader} when the reader runs PACE. */
  static ActiveApplet open(Card card) {
    Map<Integer, Integer> features = new HashMap<>();
    try {
      byte[] tlv = card.transmitControlCommand(controlCode(3400), new byte[0]);
      for (int i = 0; i + 5 < tlv.length; i += 6) {
        features.put(tlv[i] & 0xFF, ((tlv[i + 2] & 0xFF) << 24) | ((tlv[i + 3] & 0xFF) << 16)
            | ((tlv[i + 4] & 0xFF) << 8) | (tlv[i + 5] & 0xFF));
      }
    } catch (CardException e) {
      Log.info("The card reader reports no features: " + e.getMessage());
    }
    return features.containsKey(FEATURE_EXECUTE_PACE) ? new ComfortReader(card, features) : new ActiveApplet(card, features);
  }

  /** SCARD_CTL_CODE of the platform's PC/SC. */
  private static int controlCode(int code) {
    return System.getProperty("os.name", "").startsWith("Windows") ? 0x310000 | (code << 2) : 0x42000000 | code;
  }

  public byte[] getAtr() {
    return card.getATR().getBytes();
  }

  /** Sends a command APDU; the answer is the response data followed by SW1 SW2. */
  public byte[] transmit(byte[] apdu) throws WorkflowException {
    try {
      return channel.transmit(new CommandAPDU(apdu)).getBytes();
    } catch (CardException | IllegalArgumentException | IllegalStateException e) {
      throw new WorkflowException("The card did not answer: " + e.getMessage(), e);
    }
  }

  public boolean hasPinPad() {
    return features.containsKey(FEATURE_VERIFY_PIN_DIRECT);
  }

  /**
   * Sends the command with the PIN entered at the PIN pad (PIN_VERIFY_STRUCTURE).
   *
   * @param pinOffset where the PIN goes in the command
   * @param pinFormat 1: ASCII digits; 2: BCD digits of a format-2 block, its length in the byte before
   */
  public byte[] verifyPinDirect(byte[] apdu, int pinOffset, byte pinFormat, int minLength, int maxLength)
      throws WorkflowException {
    ByteArrayOutputStream s = new ByteArrayOutputStream();
    s.write(0); // bTimerOut
    s.write(0); // bTimerOut2
    pinFormats(s, pinOffset - 5, pinFormat);
    s.write(maxLength); // wPINMaxExtraDigit
    s.write(minLength);
    s.write(0x02); // bEntryValidationCondition: validation key
    s.write(0x01); // bNumberMessage
    s.write(0x09); // wLangId
    s.write(0x04);
    s.write(0); // bMsgIndex
    s.write(0); // bTeoPrologue
    s.write(0);
    s.write(0);
    data(s, apdu);
    return control(FEATURE_VERIFY_PIN_DIRECT, s.toByteArray());
  }

  /** Sends the command with the old and the new PIN entered at the PIN pad (PIN_MODIFY_STRUCTURE). */
  public byte[] modifyPinDirect(byte[] apdu, int oldOffset, int newOffset, byte pinFormat, int minLength,
      int maxLength) throws WorkflowException {
    ByteArrayOutputStream s = new ByteArrayOutputStream();
    s.write(0); // bTimerOut
    s.write(0); // bTimerOut2
    pinFormats(s, 0, pinFormat);
    s.write(oldOffset - 5); // bInsertionOffsetOld
    s.write(newOffset - 5); // bInsertionOffsetNew
    s.write(maxLength); // wPINMaxExtraDigit
    s.write(minLength);
    s.write(0x03); // bConfirmPIN: the old PIN and the new one twice
    s.write(0x02); // bEntryValidationCondition
    s.write(0x03); // bNumberMessage
    s.write(0x09); // wLangId
    s.write(0x04);
    s.write(0); // bMsgIndex1..3
    s.write(1);
    s.write(2);
    s.write(0); // bTeoPrologue
    s.write(0);
    s.write(0);
    data(s, apdu);
    return control(FEATURE_MODIFY_PIN_DIRECT, s.toByteArray());
  }

  /** bmFormatString (byte units, position, BCD or ASCII), bmPINBlockString, bmPINLengthFormat. */
  private static void pinFormats(ByteArrayOutputStream s, int position, byte pinFormat) {
    s.write(0x80 | (position << 3) | (2 == pinFormat ? 0x01 : 0x02));
    s.write(2 == pinFormat ? 0x47 : 0x00);
    s.write(0x00);
  }

  /** ulDataLength and abData. */
  private static void data(ByteArrayOutputStream s, byte[] apdu) {
    s.write(apdu.length);
    s.write(apdu.length >> 8);
    s.write(0);
    s.write(0);
    s.write(apdu, 0, apdu.length);
  }

  /** Sends a control command of the feature; the answer is the reader's. */
  protected byte[] control(int feature, byte[] command) throws WorkflowException {
    Integer code = features.get(feature);
    if (null == code) {
      throw new WorkflowException("The card reader does not offer feature " + feature);
    }
    try {
      return card.transmitControlCommand(code, command);
    } catch (CardException e) {
      throw new WorkflowException("The card reader failed: " + e.getMessage(), e);
    }
  }

  /**
   * Deactivates the application selected (e.g. after a failed signature): selects the master file,
   * which leaves the application's security state.
   */
  public void deactivate() {
    try {
      transmit(new byte[] {0x00, (byte) 0xA4, 0x00, 0x0C, 0x02, 0x3F, 0x00});
    } catch (WorkflowException e) {
      Log.info("Cannot deactivate the card's application: " + e.getMessage());
    }
  }

  /** Ends the connection to the card. */
  void close() {
    try {
      card.disconnect(false);
    } catch (CardException e) {
      Log.info("Closing the card connection failed: " + e.getMessage());
    }
  }
}
