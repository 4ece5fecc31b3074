package welroren.secsignerext;

/**
 * The base of PIN objects of PKCS#15 cards (drivers that manage a card's PIN and PUK themselves):
 * the card's application DF, its PIN (reference 01) and its keys, used in the security environment
 * the driver sets. The last PIN verified is kept as the secret that {@link #encryptWith} presents
 * again.
 */
public abstract class BasePin extends AbstractCard implements ByteSupplier {

  /** The application DF of the PKCS#15 card. */
  private static final int APPLICATION_DF = 0x5015;
  private static final int CERTIFICATE = 0xC000;

  /** The length of the key reference the PIN is first set with. */
  protected int keyLength;

  /** 0: the PIN is not verified; 1: verified. */
  protected int state;

  /** The PIN verified last; null before. */
  protected byte[] secret;

  /** The control reference template of the key {@link #encryptWith} uses (A4: authentication). */
  protected Byte mode = (byte) 0xA4;

  private final boolean localPin;

  /**
   * @param localPin true: the PIN and keys lie in the application DF; false: in the root
   * @param extendedLength whether the card takes extended length APDUs
   */
  protected BasePin(CardSession session, boolean localPin, boolean extendedLength) {
    super(session, (byte) 0x01, (byte) 0x82, extendedLength);
    this.localPin = localPin;
  }

  /** Whether the operation on the object is allowed in the PIN's state. */
  protected abstract boolean checkAccess(PkcObject object, String operation, boolean enablePin);

  /** Private objects need the verified PIN when PINs are enabled. */
  protected boolean verifyAccess(PkcObject object, String operation, boolean enablePin) {
    return !object.isPrivate() || !enablePin || 1 == state;
  }

  /** Selects the DF of the PIN. */
  protected void selectDf() throws CardStatusException, WorkflowException {
    resetSelection();
    if (localPin) {
      selectFile(APPLICATION_DF, (byte) 1, (byte) 0x0C, false);
    }
  }

  @Override
  protected void selectAppOnConnect() throws CardStatusException, WorkflowException {
    selectDf();
  }

  /** The PIN as the card takes it: its ASCII digits; empty for none. */
  protected byte[] preparePin(byte[] pin) {
    return null == pin ? new byte[0] : pin.clone();
  }

  /** Sends a command APDU (the name PIN objects use for {@link #transmit}). */
  protected byte[] sendApdu(byte[] apdu) throws WorkflowException {
    return transmit(apdu);
  }

  /** The text of a message with its parameter. */
  protected String formatText(int id, String argument) {
    return getText(id, argument);
  }

  @Override
  public void verifyPin(byte[] pin) throws CardStatusException, WorkflowException {
    selectDf();
    state = 0;
    super.verifyPin(pin);
    secret = pin;
    state = 1;
  }

  /**
   * Uses a private key: presents the PIN (when given), sets the key's security environment and
   * runs the key's operation on the data.
   *
   * @param template A4: INTERNAL AUTHENTICATE; B6: COMPUTE DIGITAL SIGNATURE; B8: DECIPHER
   */
  protected byte[] encryptWith(byte[] data, byte[] pin, byte template) throws CardStatusException, WorkflowException {
    if (null != pin) {
      verifyPin(pin);
    }
    PkcObject key = new PkcObject("key " + Integer.toHexString(template & 0xFF), true);
    if (!checkAccess(key, "encrypt", true)) {
      throw new WorkflowException(getText(13000012) + ": " + key.getLabel() + " needs the PIN");
    }
    setSecurityEnvironment(template & 0xFF, 0, false, null, 0);
    if ((byte) 0xB6 == template) {
      return performSignature(data);
    }
    boolean extended = data.length > 255;
    int offset = extended ? 7 : 5;
    byte[] cmd = new byte[(extended ? 9 : 6) + data.length];
    cmd[1] = (byte) ((byte) 0xB8 == template ? 0x2A : 0x88);
    cmd[2] = (byte) ((byte) 0xB8 == template ? 0x80 : 0x00);
    cmd[3] = (byte) ((byte) 0xB8 == template ? 0x86 : 0x00);
    if (extended) {
      cmd[5] = (byte) (data.length >> 8);
      cmd[6] = (byte) data.length;
    } else {
      cmd[4] = (byte) data.length;
    }
    System.arraycopy(data, 0, cmd, offset, data.length);
    return extractResponseData(sendApdu(cmd));
  }

  /** The certificate of the card's key. */
  @Override
  public byte[] readBytes() throws CardStatusException, WorkflowException {
    selectDf();
    return readFile(selectFile(CERTIFICATE, (byte) 2, (byte) 4, false));
  }
}
