/*
 * Lets a PC/SC reader that runs PACE itself report its PACE functions and establish the channel,
 * both through the EXECUTE_PACE control feature. The capability byte is read once, by prepare or
 * lazily by the first support query, and then cached. Both commands check the reader's result
 * through checkResult.
 */
package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Map;

import javax.smartcardio.Card;

/**
 * A card reader with a PIN pad that runs PACE itself (EXECUTE_PACE of PC/SC part 10 with
 * GetReaderPACECapabilities and EstablishPACEChannel). The reader keeps the secure channel.
 */
public class ComfortReader extends ActiveApplet implements ReaderCapabilities {

  /**
   * Bit masks tested against the capability byte that prepare reads.
   */
  private static final int CAPABILITY_ESIGN = 0x10;
  private static final int CAPABILITY_EID = 0x20;
  private static final int CAPABILITY_GENERIC_PACE = 0x40;

  /** The PACE capabilities; -1 before they are read. */
  private int capabilities = -1;

  ComfortReader(Card card, Map<Integer, Integer> features) {
    super(card, features);
  }

  @Override
  public void prepare() throws WorkflowException {
    // Function 0x01 with a two-byte input length of zero, so the request carries no data.
    byte[] out = control(FEATURE_EXECUTE_PACE, new byte[] {0x01, 0x00, 0x00});
    try {
      checkResult(out, "Reading the PACE capabilities");
    } catch (CardStatusException e) {
      throw new WorkflowException(e.getMessage(), e);
    }
    // Index 7 holds the capability bits; a reply too short to reach it counts as none, so every
    // support query then returns false.
    capabilities = out.length > 7 ? out[7] & 0xFF : 0;
  }

  private int capabilities() {
    // Read once on first use; a failure is logged and cached as 0, so it is not retried.
    if (capabilities < 0) {
      try {
        prepare();
      } catch (WorkflowException e) {
        Log.warn("Cannot read the reader's PACE capabilities: " + e.getMessage());
        capabilities = 0;
      }
    }
    return capabilities;
  }

  @Override
  public boolean hasPacePin() {
    return hasPinPad() && supportsPaceWithSecurePin();
  }

  @Override
  public boolean supportsPaceWithSecurePin() {
    return 0 != (capabilities() & CAPABILITY_GENERIC_PACE);
  }

  @Override
  public boolean supportsEidFunction() {
    return 0 != (capabilities() & CAPABILITY_EID);
  }

  @Override
  public boolean supportsESignFunction() {
    return 0 != (capabilities() & CAPABILITY_ESIGN);
  }

  @Override
  public PaceResult performPace(PaceOptions options, SecretInput secret, byte[] certificateDescription)
      throws CardStatusException, WorkflowException {
    byte[] chat = null == options ? new byte[0] : options.getBytes();
    byte[] pin = null == secret.getSecret() ? new byte[0] : secret.getSecret();
    byte[] description = null == certificateDescription ? new byte[0] : certificateDescription;
    ByteArrayOutputStream in = new ByteArrayOutputStream();
    // CHAT and secret lengths go out as one byte each, since write keeps only the low 8 bits, so
    // each must fit in 255 bytes; the description length takes two bytes, low first: 300 = 0x012C
    // is written 0x2C, 0x01.
    in.write(secret.getPasswordId());
    in.write(chat.length);
    in.write(chat, 0, chat.length);
    in.write(pin.length);
    in.write(pin, 0, pin.length);
    in.write(description.length);
    in.write(description.length >> 8);
    in.write(description, 0, description.length);
    byte[] data = in.toByteArray();
    // Function byte, then the data length as two little-endian bytes, then the data.
    byte[] cmd = new byte[3 + data.length];
    cmd[0] = 0x02; // EstablishPACEChannel
    cmd[1] = (byte) data.length;
    cmd[2] = (byte) (data.length >> 8);
    System.arraycopy(data, 0, cmd, 3, data.length);
    byte[] out = control(FEATURE_EXECUTE_PACE, cmd);
    checkResult(out, "PACE with the " + secret.getName());
    // StatusMSESetAT, EF.CardAccess, CAR, previous CAR, IDicc
    int pos = 8;
    // Parsing starts at index 8, just past the 4-byte result. EF.CardAccess length bytes 0x10,
    // 0x00 give 16 bytes at indexes 10 to 25 and move pos to 26.
    int length = (out[pos] & 0xFF) | ((out[pos + 1] & 0xFF) << 8);
    byte[] efCardAccess = Arrays.copyOfRange(out, pos + 2, pos + 2 + length);
    pos += 2 + length;
    // CAR and previous CAR have one-byte lengths, unlike EF.CardAccess and IDicc.
    byte[] car = Arrays.copyOfRange(out, pos + 1, pos + 1 + (out[pos] & 0xFF));
    pos += 1 + car.length;
    byte[] previousCar = Arrays.copyOfRange(out, pos + 1, pos + 1 + (out[pos] & 0xFF));
    pos += 1 + previousCar.length;
    length = (out[pos] & 0xFF) | ((out[pos + 1] & 0xFF) << 8);
    byte[] idIcc = Arrays.copyOfRange(out, pos + 2, pos + 2 + length);
    return new PaceResult(idIcc, efCardAccess, null, null, car, previousCar);
  }

  /** Throws when the result (the first 4 bytes, little endian) is no success; it ends in the card's status word. */
  private static void checkResult(byte[] out, String step) throws CardStatusException {
    // The result bytes combine low byte first, and only the low 16 bits reach the exception: bytes
    // 0x82, 0x69, 0x00, 0xF0 give 0xF0006982 and status 0x6982.
    int result = (out[0] & 0xFF) | ((out[1] & 0xFF) << 8) | ((out[2] & 0xFF) << 16) | ((out[3] & 0xFF) << 24);
    if (0 != result) {
      throw new CardStatusException(result & 0xFFFF, step + " failed");
    }
  }
}
