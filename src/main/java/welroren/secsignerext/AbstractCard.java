package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A signature card with one signature PIN and one signature key: it opens its application, verifies
 * the PIN (given, from a dialog or at the reader's PIN pad) and signs with MANAGE SECURITY
 * ENVIRONMENT and PERFORM SECURITY OPERATION. Commands go through secure messaging once a PACE run
 * has set its keys. Drivers give the security environment and the application to open.
 */
public abstract class AbstractCard extends CardChannel {

  /** The application a PIN or key lies in: the DF name selected before it is used. */
  public enum ApduMode {
    /** The signature application (ESIGN). */
    ESIGN(new byte[] {(byte) 0xA0, 0x00, 0x00, 0x01, 0x67, 0x45, 0x53, 0x49, 0x47, 0x4E}),
    /** The application of qualified signatures (QES). */
    QES(new byte[] {(byte) 0xD2, 0x76, 0x00, 0x00, 0x66, 0x01});

    private final byte[] aid;

    ApduMode(byte[] aid) {
      this.aid = aid;
    }

    /** The DF name (AID) of the application. */
    public byte[] getAid() {
      return aid.clone();
    }
  }

  /** A PIN of the card: its reference, the application it lies in and how its value is sent. */
  public static class PinReference {
    private final byte reference;
    private final ApduMode mode;
    private final boolean encoded;
    private final int paddedLength;
    private final byte padByte;

    /**
     * @param mode the application of the PIN, null for the card's root
     * @param encoded sent as a format-2 PIN block
     * @param paddedLength the length the value is padded to with padByte, 0 for none
     */
    public PinReference(int reference, ApduMode mode, boolean encoded, int paddedLength, byte padByte) {
      this.reference = (byte) reference;
      this.mode = mode;
      this.encoded = encoded;
      this.paddedLength = paddedLength;
      this.padByte = padByte;
    }

    public byte getReference() {
      return reference;
    }

    public ApduMode getMode() {
      return mode;
    }

    public boolean isEncoded() {
      return encoded;
    }

    public boolean isPadded() {
      return paddedLength > 0;
    }

    public int getPaddedLength() {
      return paddedLength;
    }

    public byte getPadByte() {
      return padByte;
    }
  }

  /** The signature PIN. */
  protected PinReference signaturePin;

  /** The reference of the signature key. */
  protected final int signatureKey;

  private final boolean extendedLength;

  /** The keys of secure messaging after a PACE run of this side; null without. */
  private SecureMessagingState secureMessaging;

  /**
   * @param pinReference the reference of the signature PIN
   * @param keyReference the reference of the signature key
   * @param extendedLength whether the card takes extended length APDUs
   */
  protected AbstractCard(CardSession session, byte pinReference, byte keyReference, boolean extendedLength) {
    super(session);
    this.signaturePin = new PinReference(pinReference, null, false, 0, (byte) 0);
    this.signatureKey = keyReference & 0xFF;
    this.extendedLength = extendedLength;
  }

  /** The label of the card's token info (the PKCS#15 token info, EF 5032 in the root); empty when it holds none. */
  public String getTokenInfo() throws CardStatusException, WorkflowException {
    resetSelection();
    DynamicAuthData field = new DynamicAuthData(new DynamicAuthData(readFile(selectFile(0x5032, (byte) 2, (byte) 4,
        false))).getValue());
    while (0x80 != field.getTag()) {
      if (field.getNext().length < 2) {
        return "";
      }
      field = new DynamicAuthData(field.getNext());
    }
    return new String(field.getValue(), StandardCharsets.UTF_8);
  }

  /** Selects the application when the card is opened. */
  protected abstract void selectAppOnConnect() throws CardStatusException, WorkflowException;

  /**
   * Sets the security environment of a key.
   *
   * @param template the control reference template (0xB6 signature, 0xA4 authentication, 0xB8
   *        decipher)
   * @param algorithm the driver's code of the algorithm or hash
   * @param pss true for RSA-PSS
   * @param mode the application the key lies in
   * @param keyId the reference of the key
   */
  protected abstract void setSecurityEnvironment(int template, int algorithm, boolean pss, ApduMode mode, int keyId)
      throws CardStatusException, WorkflowException;

  /** Whether the card speaks only through secure messaging (its own or the reader's PACE tunnel). */
  protected boolean isSecureMessagingRequired() {
    return false;
  }

  /** Whether the card can establish secure messaging with PACE. */
  protected boolean isPaceSupported() {
    return false;
  }

  /** Whether the card takes extended length APDUs. */
  protected boolean usesExtendedLength() {
    return extendedLength;
  }

  @Override
  public byte[] transmit(byte[] apdu) throws WorkflowException {
    if (null == secureMessaging) {
      return super.transmit(apdu);
    }
    return secureMessaging.unwrap(super.transmit(secureMessaging.wrap(apdu)));
  }

  /** Protects the following commands with these keys; null ends secure messaging. */
  protected void setSecureMessaging(SecureMessagingState state) {
    secureMessaging = state;
  }

  /** Ends secure messaging. */
  public void resetSecureMessaging() throws CardStatusException, WorkflowException {
    setSecureMessaging(null);
  }

  /** Resets the card's verification state of the signature PIN (VERIFY with P1 FF). */
  protected void resetPinState() throws CardStatusException, WorkflowException {
    byte[] resp = transmit(new byte[] {0x00, 0x20, (byte) 0xFF, signaturePin.getReference()});
    if ((byte) 0x90 != resp[resp.length - 2]) {
      Log.info("The card did not reset the PIN state: " + HexUtil.toHex(resp));
    }
  }

  /** Brings the card back to its state after connecting. */
  protected void reinitialize() throws CardStatusException, WorkflowException {
    resetPinState();
  }

  /** Opens the card's application; when that fails, once more after {@link #reinitialize()}. */
  protected void openWithRetry() throws CardStatusException, WorkflowException {
    if (isSecureMessagingRequired() && null == secureMessaging && !(getActiveApplet() instanceof ReaderCapabilities)) {
      throw new WorkflowException(getCardName() + " speaks only through secure messaging"
          + (isPaceSupported() ? ": run PACE first" : ""));
    }
    try {
      selectAppOnConnect();
    } catch (CardStatusException e) {
      Log.info("Opening " + getCardName() + " failed, once more: " + e.getMessage());
      reinitialize();
      selectAppOnConnect();
    }
  }

  @Override
  public void verifyPin(byte[] pin) throws CardStatusException, WorkflowException {
    byte[] resp;
    if (null == pin) {
      resp = transmitWithSecurePinEntry(new byte[] {0x00, 0x20, 0x00, signaturePin.getReference()},
          getPinMinLength(), (byte) 1, getPinMaxLength(), getPinMaxLength(), null);
    } else {
      byte[] value = formatPin(pin);
      byte[] cmd = new byte[5 + value.length];
      cmd[1] = 0x20;
      cmd[3] = signaturePin.getReference();
      cmd[4] = (byte) value.length;
      System.arraycopy(value, 0, cmd, 5, value.length);
      resp = transmit(cmd);
    }
    if ((byte) 0x90 != resp[resp.length - 2] || 0x00 != resp[resp.length - 1]) {
      throw new CardStatusException(resp[resp.length - 2], resp[resp.length - 1], getText(13000012));
    }
  }

  /** The PIN value as the signature PIN reference wants it sent: a format-2 PIN block, padded, or as given. */
  private byte[] formatPin(byte[] pin) {
    byte[] value = signaturePin.isEncoded() ? formatPinBlock(pin) : pin;
    if (signaturePin.isPadded() && value.length < signaturePin.getPaddedLength()) {
      byte[] padded = Arrays.copyOf(value, signaturePin.getPaddedLength());
      Arrays.fill(padded, value.length, padded.length, signaturePin.getPadByte());
      return padded;
    }
    return value;
  }

  @Override
  public byte[] signData(byte[] plainData, byte[] encodedData, Digest digest, boolean pss, byte[] pin)
      throws CardStatusException, WorkflowException {
    openWithRetry();
    verifyPin(pin);
    return computeSignature(new byte[] {(byte) signatureKey}, pss || null == encodedData ? plainData : encodedData, pss,
        signaturePin.getMode(), 0, false);
  }

  @Override
  public byte[] signWithCallback(byte[] plainData, byte[] encodedData, Digest digest, boolean pss, PinDialog dialog)
      throws CardStatusException, WorkflowException {
    String pin = null == dialog ? null : dialog.getPin();
    return signData(plainData, encodedData, digest, pss, null == pin ? null : pin.getBytes(StandardCharsets.ISO_8859_1));
  }

  /**
   * Sends a command whose PIN is entered at the reader's PIN pad, or else asked from the dialog.
   *
   * @param header the command header; the PIN becomes its data
   * @param pinFormat 1: ASCII digits
   * @param pinBlockLength the length of a PIN block (formats with blocks only)
   */
  protected byte[] transmitWithSecurePinEntry(byte[] header, int minLength, byte pinFormat, int maxLength,
      int pinBlockLength, PinDialog dialog) throws WorkflowException {
    return verifyWithPinPad(Arrays.copyOf(header, 5), 5, pinFormat, minLength, maxLength, dialog);
  }

  /**
   * Computes a signature with the key.
   *
   * @param identifierOfKey the key reference
   * @param digest the data to sign (hash or DigestInfo)
   * @param cryptographAlgorithm the driver's algorithm code for the security environment
   * @param contactless whether the card is read over its contactless interface
   */
  protected byte[] computeSignature(byte[] identifierOfKey, byte[] digest, boolean pss, ApduMode apduMode,
      int cryptographAlgorithm, boolean contactless) throws CardStatusException, WorkflowException {
    return computeSignatureWithKeyIndex(identifierOfKey, digest, pss, apduMode, cryptographAlgorithm, contactless);
  }

  /** Sets the security environment of the key and sends PSO COMPUTE DIGITAL SIGNATURE. */
  protected byte[] computeSignatureWithKeyIndex(byte[] identifierOfKey, byte[] digest, boolean pss, ApduMode apduMode,
      int cryptographAlgorithm, boolean contactless) throws CardStatusException, WorkflowException {
    checkDataToSign(digest, null);
    setSecurityEnvironment(0xB6, cryptographAlgorithm, pss, apduMode, identifierOfKey[0] & 0xFF);
    return performSignature(digest);
  }

  /** PSO COMPUTE DIGITAL SIGNATURE in the security environment set. */
  protected byte[] performSignature(byte[] data) throws CardStatusException, WorkflowException {
    boolean extended = data.length > 0xFF;
    byte[] cmd = new byte[(extended ? 9 : 6) + data.length];
    cmd[1] = 0x2A;
    cmd[2] = (byte) 0x9E;
    cmd[3] = (byte) 0x9A;
    int offset = 5;
    if (extended) {
      cmd[5] = (byte) (data.length >> 8);
      cmd[6] = (byte) data.length;
      offset = 7;
    } else {
      cmd[4] = (byte) data.length;
    }
    System.arraycopy(data, 0, cmd, offset, data.length);
    byte[] resp = transmit(cmd);
    if ((byte) 0x61 == resp[resp.length - 2]) {
      return getResponse(resp[resp.length - 1] & 0xFF);
    }
    if ((byte) 0x90 != resp[resp.length - 2] || 0x00 != resp[resp.length - 1]) {
      throw new CardStatusException(resp[resp.length - 2], resp[resp.length - 1], getText(13000022));
    }
    return Arrays.copyOf(resp, resp.length - 2);
  }
}
