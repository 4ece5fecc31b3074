/*
 * Connects a simulated reader to its card: APDUs on the basic channel go to the card's process
 * method, and a comfort reader's control commands fill in PINs from its typed entries or run PACE
 * with the card.
 */
package welroren.cardsim;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * A connection to the card in a simulated reader (see SimulatedCardProvider): command APDUs go to
 * the card; control commands are the reader's features of PC/SC part 10: a comfort reader lists
 * VERIFY_PIN_DIRECT, MODIFY_PIN_DIRECT and EXECUTE_PACE, puts the PINs typed at its PIN pad into the
 * commands and runs PACE with the card.
 */
public class SimulatedConnection extends Card {

  private static final int FEATURE_VERIFY = 0x06;
  private static final int FEATURE_MODIFY = 0x07;
  private static final int FEATURE_PACE = 0x20;

  private final SimulatedReader reader;
  private final SimulatedCard card;
  private boolean connected = true;
  private final CardChannel basic = new CardChannel() {
    @Override
    public Card getCard() {
      return SimulatedConnection.this;
    }

    @Override
    public int getChannelNumber() {
      return 0;
    }

    @Override
    public ResponseAPDU transmit(CommandAPDU command) throws CardException {
      check();
      return new ResponseAPDU(card.process(command.getBytes()));
    }

    @Override
    public int transmit(ByteBuffer command, ByteBuffer response) throws CardException {
      byte[] apdu = new byte[command.remaining()];
      command.get(apdu);
      byte[] answer = transmit(new CommandAPDU(apdu)).getBytes();
      response.put(answer);
      return answer.length;
    }

    @Override
    public void close() throws CardException {
      throw new IllegalStateException("The basic channel cannot be closed");
    }
  };

  SimulatedConnection(SimulatedReader reader, SimulatedCard card) {
    this.reader = reader;
    this.card = card;
  }

  private void check() throws CardException {
    // A removed or disconnected card gives a CardException here, where javax.smartcardio throws
    // IllegalStateException once the card has been disconnected.
    if (!connected || reader.card() != card) {
      throw new CardException("The card was removed or disconnected");
    }
  }

  /** SCARD_CTL_CODE of the platform's PC/SC. */
  private static int controlCode(int code) {
    return System.getProperty("os.name", "").startsWith("Windows") ? 0x310000 | (code << 2) : 0x42000000 | code;
  }

  @Override
  public ATR getATR() {
    return new ATR(card.getAtr());
  }

  @Override
  public String getProtocol() {
    // Always T=1, whatever protocol connect asked for, while javax.smartcardio reports the
    // protocol actually in use.
    return "T=1";
  }

  @Override
  public CardChannel getBasicChannel() {
    return basic;
  }

  @Override
  public CardChannel openLogicalChannel() throws CardException {
    // Always refuses, where javax.smartcardio opens a logical channel with MANAGE CHANNEL if the
    // card supports one.
    throw new CardException("The simulated card has no logical channels");
  }

  @Override
  public void beginExclusive() throws CardException {
    // Only checks the connection and grants no exclusive access, unlike javax.smartcardio, which
    // holds other connections off the card until endExclusive.
    check();
  }

  @Override
  public void endExclusive() throws CardException {
    check();
  }

  @Override
  public byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {
    check();
    if (controlCode(3400) == controlCode) {
      ByteArrayOutputStream features = new ByteArrayOutputStream();
      if (reader.isComfort()) {
        for (int feature : new int[] {FEATURE_VERIFY, FEATURE_MODIFY, FEATURE_PACE}) {
          int code = controlCode(3500 + feature);
          features.writeBytes(new byte[] {(byte) feature, 4, (byte) (code >> 24), (byte) (code >> 16), (byte) (code >> 8),
              (byte) code});
        }
      }
      return features.toByteArray();
    }
    if (reader.isComfort() && controlCode(3500 + FEATURE_VERIFY) == controlCode) {
      return verifyPin(command);
    }
    if (reader.isComfort() && controlCode(3500 + FEATURE_MODIFY) == controlCode) {
      return modifyPin(command);
    }
    if (reader.isComfort() && controlCode(3500 + FEATURE_PACE) == controlCode) {
      return executePace(command);
    }
    throw new CardException("Control code " + Integer.toHexString(controlCode) + " not supported");
  }

  /** PIN_VERIFY_STRUCTURE: the PIN typed goes into the command at the position bmFormatString gives. */
  private byte[] verifyPin(byte[] s) {
    String pin = reader.nextEntry();
    if (null == pin) {
      return new byte[] {0x64, 0x00};
    }
    if (pin.length() < s[6] || pin.length() > s[5]) {
      return new byte[] {0x64, 0x03};
    }
    byte[] apdu = Arrays.copyOfRange(s, 19, s.length);
    return card.process(insert(apdu, 5 + ((s[2] >> 3) & 0x0F), s[2] & 0x03, pin));
  }

  /** PIN_MODIFY_STRUCTURE: the old and the new PIN typed go in at their offsets. */
  private byte[] modifyPin(byte[] s) {
    String oldPin = reader.nextEntry();
    String newPin = reader.nextEntry();
    if (null == oldPin || null == newPin) {
      return new byte[] {0x64, 0x00};
    }
    byte[] apdu = Arrays.copyOfRange(s, 24, s.length);
    apdu = insert(apdu, 5 + s[5], s[2] & 0x03, oldPin);
    return card.process(insert(apdu, 5 + s[6], s[2] & 0x03, newPin));
  }

  /** The PIN into the command: BCD digits with the length in the byte before (1), or ASCII as the data's end (2). */
  private static byte[] insert(byte[] apdu, int position, int format, String pin) {
    byte[] digits = pin.getBytes(StandardCharsets.US_ASCII);
    if (1 == format) {
      byte[] cmd = apdu.clone();
      cmd[position - 1] = (byte) ((cmd[position - 1] & 0xF0) | digits.length);
      for (int i = 0; i < digits.length; i++) {
        int shift = 0 == i % 2 ? 4 : 0;
        int index = position + i / 2;
        cmd[index] = (byte) ((cmd[index] & ~(0x0F << shift)) | ((digits[i] - '0') << shift));
      }
      return cmd;
    }
    byte[] cmd = Arrays.copyOf(apdu, position + digits.length);
    System.arraycopy(digits, 0, cmd, position, digits.length);
    cmd[4] = (byte) (position - 5 + digits.length);
    return cmd;
  }

  /** EXECUTE_PACE: GetReaderPACECapabilities (1) and EstablishPACEChannel (2). */
  private byte[] executePace(byte[] command) throws CardException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    if (0x01 == command[0]) {
      // eSign, eID and generic PACE
      out.writeBytes(new byte[] {0, 0, 0, 0, 2, 0, 1, 0x70});
      return out.toByteArray();
    }
    if (0x02 != command[0]) {
      throw new CardException("PACE function " + command[0] + " not supported");
    }
    int pos = 3;
    int passwordId = command[pos++] & 0xFF;
    pos += 1 + (command[pos] & 0xFF);
    int pinLength = command[pos++] & 0xFF;
    String secret = 0 == pinLength ? reader.nextEntry()
        : new String(command, pos, pinLength, StandardCharsets.ISO_8859_1);
    int sw = null == secret ? 0x6400 : card.pace(passwordId, secret);
    if (0x9000 != sw) {
      int result = 0xF0020000 | sw;
      return new byte[] {(byte) result, (byte) (result >> 8), (byte) (result >> 16), (byte) (result >> 24), 0, 0};
    }
    byte[] cardAccess = card.cardAccess();
    byte[] idIcc;
    try {
      idIcc = MessageDigest.getInstance("SHA-256").digest(card.getAtr());
    } catch (NoSuchAlgorithmException e) {
      throw new CardException(e.getMessage());
    }
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    data.writeBytes(new byte[] {(byte) 0x90, 0x00, (byte) cardAccess.length, (byte) (cardAccess.length >> 8)});
    data.writeBytes(cardAccess);
    data.writeBytes(new byte[] {0, 0, (byte) idIcc.length, 0});
    data.writeBytes(idIcc);
    int length = data.size();
    out.writeBytes(new byte[] {0, 0, 0, 0, (byte) length, (byte) (length >> 8)});
    out.writeBytes(data.toByteArray());
    return out.toByteArray();
  }

  @Override
  public void disconnect(boolean reset) throws CardException {
    if (reset) {
      card.reset();
    }
    connected = false;
  }
}
