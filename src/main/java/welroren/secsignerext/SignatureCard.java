package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The base of the D-Trust card drivers. The card holds a qualified signature key and the QES PIN
 * in DF.QES, and optionally an authentication key with its AUT PIN and the certificates in
 * DF.eSign. A signature checks the PIN's state with the driver's VERIFY command, verifies the PIN
 * when needed and signs in the security environment the driver restores. The PIN entered is kept
 * in the session's PIN cache, from which cards with PACE take it.
 */
public abstract class SignatureCard extends AbstractCard implements ByteSupplier {

  private static final int QES_KEY = 0x01;
  private static final int AUT_KEY = 0x02;
  private static final int QES_CERTIFICATE = 0xC000;
  private static final int AUT_CERTIFICATE = 0xC100;
  private static final int ENC_CERTIFICATE = 0xC200;

  /** The PIN of the authentication key. */
  private final PinReference authPin = new PinReference(0x82, ApduMode.ESIGN, false, 0, (byte) 0);

  /** The authentication key; null when the card has none. */
  protected Integer authKeyId;

  /** The application of the signature key. */
  protected ApduMode keyMode = ApduMode.QES;

  /** The key of the card's PIN in the session's PIN cache. */
  protected String pinCacheKey;

  protected SignatureCard(CardSession session) throws CardStatusException, WorkflowException {
    super(session, (byte) 0x81, (byte) QES_KEY, true);
    signaturePin = new PinReference(0x81, ApduMode.QES, false, 0, (byte) 0);
    initSession();
    pinCacheKey = "pin." + HexUtil.toHex(readCardNumber());
    try {
      selectESign();
      selectFile(AUT_CERTIFICATE, (byte) 2, (byte) 0x0C, false);
      authKeyId = AUT_KEY;
    } catch (CardStatusException e) {
      authKeyId = null;
    }
  }

  /** Brings the card into the state its commands start from. */
  protected abstract void initSession() throws CardStatusException, WorkflowException;

  /** Signs with the authentication key. */
  public abstract byte[] authenticate(byte[] message) throws CardStatusException, WorkflowException;

  /**
   * Sends the driver's VERIFY for the PIN's state.
   *
   * @return the status word, 0x9000 when the PIN is verified
   */
  protected abstract int sendPinCommand(PinReference pinRef) throws WorkflowException;

  @Override
  protected void selectAppOnConnect() throws CardStatusException, WorkflowException {
    selectPath(keyMode);
  }

  /** Selects the application by its DF name. */
  protected void selectPath(ApduMode mode) throws CardStatusException, WorkflowException {
    byte[] aid = mode.getAid();
    byte[] cmd = Arrays.copyOf(new byte[] {0x00, (byte) 0xA4, 0x04, 0x0C, (byte) aid.length}, 5 + aid.length);
    System.arraycopy(aid, 0, cmd, 5, aid.length);
    extractResponseData(transmit(cmd));
  }

  protected void selectESign() throws CardStatusException, WorkflowException {
    selectPath(ApduMode.ESIGN);
  }

  protected void selectQes() throws CardStatusException, WorkflowException {
    selectPath(ApduMode.QES);
  }

  /** The signature certificate (DF.QES). */
  public byte[] readSignatureCertificate() throws CardStatusException, WorkflowException {
    selectQes();
    return readFile(selectFile(QES_CERTIFICATE, (byte) 2, (byte) 4, false));
  }

  /** The authentication certificate (DF.eSign). */
  public byte[] readAuthCertificate() throws CardStatusException, WorkflowException {
    selectESign();
    return readFile(selectFile(AUT_CERTIFICATE, (byte) 2, (byte) 4, false));
  }

  /** The encryption certificate (DF.eSign). */
  @Override
  public byte[] readBytes() throws CardStatusException, WorkflowException {
    selectESign();
    return readFile(selectFile(ENC_CERTIFICATE, (byte) 2, (byte) 4, false));
  }

  @Override
  public int getPinMinLength() {
    return 6;
  }

  @Override
  public int getPinMaxLength() {
    return 12;
  }

  protected int minTransportLength() {
    return 5;
  }

  protected int maxTransportLength() {
    return 8;
  }

  /** The shortest transport PIN; 0 for a card without one. */
  public int getMinTransportPinLength() {
    return 0;
  }

  /** The longest transport PIN; 0 for a card without one. */
  public int getMaxTransportPinLength() {
    return 0;
  }

  /** Whether the PIN is the PACE PIN, entered at the reader. */
  public boolean usesPacePin() {
    return false;
  }

  /** The hash algorithm the card signs best with. */
  public String getHashName() {
    return "SHA256";
  }

  public boolean supportsPssPadding() {
    return true;
  }

  /** How many signatures one PIN entry allows. */
  public int getSignatureLimit() {
    return 1;
  }

  /** Throws when the card refuses PIN entry at the reader's PIN pad. */
  public void rejectSecurePinEntry() throws WorkflowException {
  }

  /** Signs with the seal key of a seal card. */
  public byte[] signWithSealKey(byte[] digest) throws CardStatusException, WorkflowException {
    throw new WorkflowException(getText(13000074));
  }

  /** Replaces the QES transport PIN by the first QES PIN. */
  public void changeQesPin(byte[] transportPin, byte[] newPin) throws WorkflowException {
    throw new WorkflowException(getText(13000063));
  }

  /** Replaces the AUT transport PIN by the first AUT PIN. */
  public void changeAutPin(byte[] transportPin, byte[] newPin) throws WorkflowException {
    throw new WorkflowException(getText(13000063));
  }

  /** Changes the QES PIN. */
  public void writePin(byte[] oldPin, byte[] newPin) throws CardStatusException, WorkflowException {
    cachePin(oldPin);
    startPaceAndVerify(oldPin);
    selectPath(signaturePin.getMode());
    setPinWithPayload(signaturePin, oldPin, newPin);
    cachePin(newPin);
  }

  @Override
  public void verifyPin(byte[] pin) throws CardStatusException, WorkflowException {
    cachePin(pin);
    startPaceAndVerify(pin);
  }

  @Override
  public byte[] signData(byte[] plainData, byte[] encodedData, Digest digest, boolean pss, byte[] pin)
      throws CardStatusException, WorkflowException {
    cachePin(pin);
    startPaceAndSign(pin);
    return signRaw(pss || null == encodedData ? plainData : encodedData, plainData, digest, pss, false, null);
  }

  @Override
  public byte[] signWithCallback(byte[] plainData, byte[] encodedData, Digest digest, boolean pss, PinDialog dialog)
      throws CardStatusException, WorkflowException {
    if (null == dialog) {
      rejectSecurePinEntry();
      startPaceAndSign(null);
    }
    return signRaw(pss || null == encodedData ? plainData : encodedData, plainData, digest, pss, false, dialog);
  }

  /**
   * Signs with the signature key.
   *
   * @param message the data to sign (DigestInfo, or the hash for PSS and ECC)
   * @param prehashedMessage the hash value
   * @param strippedHash true to sign the bare hash value instead of the message
   * @param pinDialog asks for the PIN first; null when it is verified already
   */
  public byte[] signRaw(byte[] message, byte[] prehashedMessage, Digest digestAlgorithm, boolean doPssPadding,
      boolean strippedHash, PinDialog pinDialog) throws CardStatusException, WorkflowException {
    if (null != pinDialog) {
      resetUsageFor(pinDialog);
    }
    selectPath(keyMode);
    return signData(strippedHash ? prehashedMessage : message, prehashedMessage, doPssPadding, keyMode, signatureKey,
        true);
  }

  /** Signs the data; a signature key use counts against the signature limit. */
  protected byte[] signData(byte[] message, byte[] prehashedMessage, boolean doPssPadding, ApduMode mode, int keyId,
      boolean countAsSignature) throws CardStatusException, WorkflowException {
    return consumeUse(message, 0, doPssPadding, mode, keyId, countAsSignature);
  }

  /** The length of the hash value at the end of the message. */
  protected int computeDataLength(byte[] message, byte[] prehashedMessage) {
    return null == prehashedMessage ? message.length : prehashedMessage.length;
  }

  /**
   * Uses a key once its PIN is verified.
   *
   * @param secLen the length of the hash at the end of data that is signed alone ({@link #signDigest}),
   *        0 to sign all data in the RSA environment
   * @param useQES the signature key (QES PIN); false: the authentication key (AUT PIN)
   */
  protected byte[] consumeUse(byte[] data, int secLen, boolean doPssPadding, ApduMode mode, int keyId, boolean useQES)
      throws CardStatusException, WorkflowException {
    int sw = sendPinCommand(useQES ? signaturePin : authPin);
    if (0x9000 != sw) {
      throw new CardStatusException(sw, getText(13000012));
    }
    if (secLen > 0) {
      return signDigest(Arrays.copyOfRange(data, data.length - secLen, data.length), mode, keyId);
    }
    setSecurityEnvironment(doPssPadding ? 0xB6 : 0xB8, hashId(data.length), doPssPadding, mode, keyId);
    return performSignature(data);
  }

  /** Signs a hash value alone. */
  protected byte[] signDigest(byte[] digest, ApduMode mode, int keyId) throws CardStatusException, WorkflowException {
    setSecurityEnvironment(0xB8, hashId(digest.length), false, mode, keyId);
    return performSignature(digest);
  }

  /** The D-Trust code of the hash by its length: 3 SHA-256, 4 SHA-384, 5 SHA-512, else 0. */
  private static int hashId(int length) {
    switch (length) {
    case 32: return 3;
    case 48: return 4;
    case 64: return 5;
    default: return 0;
    }
  }

  /** A PIN entry for signatures: verifies the QES PIN unless it is verified (by PACE). */
  public void startPaceAndSign(byte[] pin) throws CardStatusException, WorkflowException {
    verifyPinValue(signaturePin, pin);
  }

  /** A PIN entry for a verification alone. */
  public void startPaceAndVerify(byte[] pin) throws CardStatusException, WorkflowException {
    verifyPinValue(signaturePin, pin);
  }

  /** A PIN entry at the dialog. */
  public void resetUsageFor(PinDialog pinDialog) throws CardStatusException, WorkflowException {
    String pin = pinDialog.getPin();
    if (null == pin) {
      throw new WorkflowException(getText(13000012) + ": no PIN entered");
    }
    byte[] pinBytes = pin.getBytes(StandardCharsets.ISO_8859_1);
    cachePin(pinBytes);
    startPaceAndSign(pinBytes);
  }

  /** Ends the PIN entry: the card forgets the verified PIN and the cache the PIN. */
  public void resetUsageCount() throws CardStatusException, WorkflowException {
    session.getStorageOptions().clearPin(pinCacheKey);
    resetPinState();
  }

  /**
   * Sends VERIFY with the PIN given; without one, at the reader's PIN pad unless the card reports the
   * PIN verified.
   */
  private void verifyPinValue(PinReference pinRef, byte[] pin) throws CardStatusException, WorkflowException {
    if (0x9000 == sendPinCommand(pinRef) && null == pin) {
      return;
    }
    byte[] resp;
    if (null == pin) {
      resp = verifyWithPinPad(new byte[] {0x00, 0x20, 0x00, pinRef.getReference(), 0x00}, 5, (byte) 1,
          getPinMinLength(), getPinMaxLength(), null);
    } else {
      resp = transmit(pinCommand(0x20, 0x00, pinRef, pinValue(pinRef, pin)));
    }
    if ((byte) 0x90 != resp[resp.length - 2] || 0x00 != resp[resp.length - 1]) {
      throw new CardStatusException(resp[resp.length - 2], resp[resp.length - 1], getText(13000012));
    }
  }

  /** Changes the PIN with CHANGE REFERENCE DATA, the old value followed by the new one. */
  protected void setPinWithPayload(PinReference pinRef, byte[] oldPin, byte[] newPin)
      throws CardStatusException, WorkflowException {
    byte[] oldValue = pinValue(pinRef, oldPin);
    byte[] newValue = pinValue(pinRef, newPin);
    byte[] both = Arrays.copyOf(oldValue, oldValue.length + newValue.length);
    System.arraycopy(newValue, 0, both, oldValue.length, newValue.length);
    byte[] resp = transmit(pinCommand(0x24, 0x00, pinRef, both));
    if ((byte) 0x90 != resp[resp.length - 2] || 0x00 != resp[resp.length - 1]) {
      throw new CardStatusException(resp[resp.length - 2], resp[resp.length - 1], getText(13000018));
    }
  }

  /** The PIN as the reference wants it sent: as a format-2 block, or padded. */
  private static byte[] pinValue(PinReference pinRef, byte[] pin) {
    byte[] value = pinRef.isEncoded() ? formatPinBlock(pin) : pin;
    if (pinRef.isPadded()) {
      byte[] padded = new byte[pinRef.getPaddedLength()];
      Arrays.fill(padded, pinRef.getPadByte());
      System.arraycopy(value, 0, padded, 0, value.length);
      return padded;
    }
    return value;
  }

  private static byte[] pinCommand(int ins, int p1, PinReference pinRef, byte[] data) {
    byte[] cmd = new byte[5 + data.length];
    cmd[1] = (byte) ins;
    cmd[2] = (byte) p1;
    cmd[3] = pinRef.getReference();
    cmd[4] = (byte) data.length;
    System.arraycopy(data, 0, cmd, 5, data.length);
    return cmd;
  }

  /** Keeps the PIN in the session's PIN cache. */
  private void cachePin(byte[] pin) {
    if (null != pin) {
      session.getStorageOptions().storePin(pinCacheKey, new String(pin, StandardCharsets.ISO_8859_1));
    }
  }

  // The QES PIN as the signer's dialogs see it (SecSignerSession).

  @Override
  public boolean isPinChangeable() {
    return true;
  }

  @Override
  public void changeSignaturePin(byte[] oldPin, byte[] newPin) throws CardStatusException, WorkflowException {
    writePin(oldPin, newPin);
  }

  // A signing unit's calls (SignUnit; the PinVerifiableCard calls for the kinds that are one).

  @Override
  public byte[] getSignatureCertificateEncoded() throws CardStatusException, WorkflowException {
    return readSignatureCertificate();
  }

  /** Signs without a PIN entry (once verified), or after asking the dialog for the PIN. */
  public byte[] signWithOptions(byte[] plainData, byte[] encodedData, Digest digest, boolean pss, boolean verifyPinFirst,
      PinDialog dialog) throws CardStatusException, WorkflowException {
    return signRaw(pss || null == encodedData ? plainData : encodedData, plainData, digest, pss, false, dialog);
  }

  /** Verifies the PIN asked from the dialog, or without one entered at the reader's PIN pad. */
  public void verifyPinWithCallback(PinDialog dialog) throws CardStatusException, WorkflowException {
    if (null == dialog) {
      startPaceAndSign(null);
    } else {
      resetUsageFor(dialog);
    }
  }

  /** Ends the PIN entry ({@link #resetUsageCount}). */
  public void resetSession() throws CardStatusException, WorkflowException {
    resetUsageCount();
  }
}
