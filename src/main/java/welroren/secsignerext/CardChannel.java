package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The base of the smart-card drivers: a card in the reader of a {@link CardSession}, spoken to with
 * ISO 7816-4 command APDUs. It holds the commands the drivers share (file reading, PIN blocks, GET
 * RESPONSE, PIN entry at the reader's PIN pad) and the calls a signer makes on any card.
 */
public abstract class CardChannel {

  /** The reader session the card lies in. */
  protected final CardSession session;

  protected CardChannel(CardSession session) {
    this.session = session;
  }

  /** The name of the card (type and version). */
  public abstract String getCardName();

  public abstract int getPinMinLength();

  public abstract int getPinMaxLength();

  /** Verifies the signature PIN; a wrong PIN throws. */
  public abstract void verifyPin(byte[] pin) throws CardStatusException, WorkflowException;

  /**
   * Signs after verifying the given PIN.
   *
   * @param plainData the hash value to sign
   * @param encodedData the hash value encoded for the signature (DigestInfo), or null
   * @param digest the hash function that gave plainData
   * @param pss true for RSA-PSS
   */
  public abstract byte[] signData(byte[] plainData, byte[] encodedData, Digest digest, boolean pss, byte[] pin)
      throws CardStatusException, WorkflowException;

  /** Signs after asking the dialog for the PIN; without a dialog the PIN is entered at the reader. */
  public abstract byte[] signWithCallback(byte[] plainData, byte[] encodedData, Digest digest, boolean pss,
      PinDialog dialog) throws CardStatusException, WorkflowException;

  /** The name of the PIN shown to the user. */
  public String getPinName() {
    return getText(92001604);
  }

  /** The PIN's name for messages. */
  protected String getPinLabel() {
    return getPinName();
  }

  /** Whether the PIN is entered at the reader's PIN pad. */
  public boolean usesSecurePinEntry() throws WorkflowException {
    return getActiveApplet().hasPinPad();
  }

  /** The connection to the card in its reader. */
  public ActiveApplet getActiveApplet() {
    return session.getActiveApplet();
  }

  /**
   * Sends a command APDU.
   *
   * @return the response data followed by SW1 SW2
   */
  public byte[] transmit(byte[] apdu) throws WorkflowException {
    return getActiveApplet().transmit(apdu);
  }

  /** Fetches the given number of waiting response bytes with GET RESPONSE. */
  protected byte[] getResponse(int length) throws CardStatusException, WorkflowException {
    return extractResponseData(transmit(new byte[] {0x00, (byte) 0xC0, 0x00, 0x00, (byte) length}));
  }

  /** Selects the master file, leaving no application selected. */
  public void resetSelection() throws CardStatusException, WorkflowException {
    byte[] resp = transmit(new byte[] {0x00, (byte) 0xA4, 0x00, 0x0C, 0x02, 0x3F, 0x00});
    extractResponseData(resp);
  }

  /** The response data of a response that ends in 90 00; any other status word throws. */
  protected byte[] extractResponseData(byte[] resp) throws CardStatusException {
    int sw1 = resp[resp.length - 2];
    int sw2 = resp[resp.length - 1];
    if ((byte) 0x90 != sw1 || 0x00 != sw2) {
      throw new CardStatusException(sw1, sw2, getText(92000427, "the card's response"));
    }
    return Arrays.copyOf(resp, resp.length - 2);
  }

  /** The application identifier (tag 84) in the FCI of a SELECT, or null when it holds none. */
  protected static byte[] extractAid(byte[] fci) {
    if (null == fci || fci.length < 2) {
      return null;
    }
    DynamicAuthData tlv = new DynamicAuthData(fci);
    if (0x6F == tlv.getTag() || 0x62 == tlv.getTag()) {
      tlv = new DynamicAuthData(tlv.getValue());
    }
    while (0x84 != tlv.getTag()) {
      byte[] next = tlv.getNext();
      if (null == next || next.length < 2) {
        return null;
      }
      tlv = new DynamicAuthData(next);
    }
    return tlv.getValue();
  }

  /** The card number (ICCSN, tag 5A) from EF.GDO in the master file; null when it cannot be read. */
  protected byte[] readCardNumber() {
    try {
      resetSelection();
      DynamicAuthData gdo = new DynamicAuthData(readBinaryBySfi(2, 0, false));
      return 0x5A == gdo.getTag() ? gdo.getValue() : null;
    } catch (Exception e) {
      Log.info("Cannot read the card number from EF.GDO: " + e.getMessage());
      return null;
    }
  }

  /** READ BINARY of an EF of the current DF by its short file identifier; length 0 reads all. */
  protected byte[] readBinaryBySfi(int sfi, int length, boolean extended) throws CardStatusException, WorkflowException {
    return extractResponseData(transmit(readBinaryCommand(0x80 | sfi, 0, length, extended)));
  }

  /** READ BINARY of the current EF from the offset on; length 0 reads all. */
  protected byte[] readBinaryAtOffset(int offset, int length, boolean extended) throws CardStatusException, WorkflowException {
    return extractResponseData(transmit(readBinaryCommand((offset >> 8) & 0x7F, offset & 0xFF, length, extended)));
  }

  private static byte[] readBinaryCommand(int p1, int p2, int length, boolean extended) {
    if (extended) {
      return new byte[] {0x00, (byte) 0xB0, (byte) p1, (byte) p2, 0x00, (byte) (length >> 8), (byte) length};
    }
    return new byte[] {0x00, (byte) 0xB0, (byte) p1, (byte) p2, (byte) length};
  }

  /**
   * SELECT of an EF or DF by its file identifier (the low two bytes of fileId).
   *
   * @param p1 the selection (2: EF under the current DF)
   * @param p2 the answer (4: the FCP, 0x0C: none)
   * @return the FCP, empty when none is asked for
   */
  protected byte[] selectFile(int fileId, byte p1, byte p2, boolean extended) throws CardStatusException, WorkflowException {
    byte[] cmd;
    if (0x0C == p2) {
      cmd = new byte[] {0x00, (byte) 0xA4, p1, p2, 0x02, (byte) (fileId >> 8), (byte) fileId};
    } else if (extended) {
      cmd = new byte[] {0x00, (byte) 0xA4, p1, p2, 0x00, 0x00, 0x02, (byte) (fileId >> 8), (byte) fileId, 0x00, 0x00};
    } else {
      cmd = new byte[] {0x00, (byte) 0xA4, p1, p2, 0x02, (byte) (fileId >> 8), (byte) fileId, 0x00};
    }
    return extractResponseData(transmit(cmd));
  }

  /** Reads the whole EF just selected, of the size its FCP gives (tag 80); without one, in one read. */
  protected byte[] readFile(byte[] fcp) throws CardStatusException, WorkflowException {
    int size = -1;
    if (null != fcp && fcp.length > 2) {
      DynamicAuthData tlv = new DynamicAuthData(new DynamicAuthData(fcp).getValue());
      while (null != tlv) {
        if (0x80 == tlv.getTag()) {
          size = 0;
          for (byte b : tlv.getValue()) {
            size = (size << 8) | (b & 0xFF);
          }
        }
        byte[] next = tlv.getNext();
        tlv = null == next || next.length < 2 ? null : new DynamicAuthData(next);
      }
    }
    if (size < 0) {
      return readBinaryAtOffset(0, 0, true);
    }
    ByteArrayOutputStream content = new ByteArrayOutputStream();
    while (content.size() < size) {
      byte[] part = readBinaryAtOffset(content.size(), Math.min(0xFF, size - content.size()), false);
      if (0 == part.length) {
        break;
      }
      content.write(part, 0, part.length);
    }
    return content.toByteArray();
  }

  /**
   * Selects an EF by its file identifier and reads it.
   *
   * @return the response of READ BINARY, status word included
   */
  protected byte[] selectAndReadFile(int fileId, byte p1, byte p2, boolean extended) throws CardStatusException, WorkflowException {
    selectFile(fileId, p1, p2, extended);
    return transmit(readBinaryCommand(0, 0, 0, extended));
  }

  /** An ISO 9564 format-2 PIN block: 0x2L, the digits as BCD, padded with F to 8 bytes. */
  protected static byte[] formatPinBlock(byte[] pin) {
    byte[] block = new byte[8];
    Arrays.fill(block, (byte) 0xFF);
    block[0] = (byte) (0x20 | pin.length);
    for (int i = 0; i < pin.length; i++) {
      int shift = 0 == i % 2 ? 4 : 0;
      block[1 + i / 2] = (byte) ((block[1 + i / 2] & ~(0x0F << shift)) | ((pin[i] - '0') << shift));
    }
    return block;
  }

  /** Throws when there is nothing to sign. */
  protected void checkDataToSign(byte[] plainData, byte[] encodedData) throws WorkflowException {
    if (null == plainData && null == encodedData) {
      throw new WorkflowException(getText(13000022) + ": no data");
    }
  }

  /**
   * Sends a VERIFY whose PIN is entered at the reader's PIN pad or, without one, asked from the
   * dialog and put into the command.
   *
   * @param apdu the command with room for the PIN
   * @param pinOffset where the PIN's digits start in the command
   * @param pinFormat 1: ASCII digits; 2: a format-2 block (BCD, its length in the byte before)
   * @return the card's response
   */
  protected byte[] verifyWithPinPad(byte[] apdu, int pinOffset, byte pinFormat, int minLength, int maxLength,
      PinDialog dialog) throws WorkflowException {
    ActiveApplet reader = getActiveApplet();
    if (reader.hasPinPad()) {
      return reader.verifyPinDirect(apdu, pinOffset, pinFormat, minLength, maxLength);
    }
    return transmit(insertPin(apdu, pinOffset, pinFormat, askPin(dialog)));
  }

  /**
   * Sends a CHANGE REFERENCE DATA whose old and new PIN are entered at the reader's PIN pad or,
   * without one, asked from the dialog (first the old, then the new one).
   */
  protected byte[] changeWithPinPad(byte[] apdu, int oldOffset, int newOffset, PinDialog dialog, byte pinFormat,
      int minLength, int maxLength) throws WorkflowException {
    ActiveApplet reader = getActiveApplet();
    if (reader.hasPinPad()) {
      return reader.modifyPinDirect(apdu, oldOffset, newOffset, pinFormat, minLength, maxLength);
    }
    byte[] oldPin = askPin(dialog);
    return transmit(insertPin(insertPin(apdu, oldOffset, pinFormat, oldPin), newOffset, pinFormat, askPin(dialog)));
  }

  private byte[] askPin(PinDialog dialog) throws WorkflowException {
    String pin = null == dialog ? null : dialog.getPin();
    if (null == pin) {
      throw new WorkflowException(getText(13000012) + ": no PIN entered");
    }
    return pin.getBytes(StandardCharsets.ISO_8859_1);
  }

  /** The command with the PIN put in at the offset, in the format of {@link #verifyWithPinPad}. */
  static byte[] insertPin(byte[] apdu, int pinOffset, byte pinFormat, byte[] pin) {
    if (2 == pinFormat) {
      byte[] cmd = apdu.clone();
      byte[] block = formatPinBlock(pin);
      System.arraycopy(block, 0, cmd, pinOffset - 1, 8);
      return cmd;
    }
    byte[] cmd = Arrays.copyOf(apdu, pinOffset + pin.length);
    System.arraycopy(pin, 0, cmd, pinOffset, pin.length);
    cmd[4] = (byte) (pinOffset - 5 + pin.length);
    return cmd;
  }

  /** The text of a message. */
  protected String getText(int id) {
    return Messages.get(id);
  }

  /** The text of a message with its parameter. */
  protected String getText(int id, String argument) {
    return Messages.format(id, argument);
  }

  // The signature PIN as the signer's dialogs see it (SecSignerSession); a driver overrides what its
  // card offers.

  /** Whether the user may change the signature PIN. */
  public boolean isPinChangeable() throws WorkflowException {
    return false;
  }

  /** Whether the signature PIN is active, i.e. asked for before a signature. */
  public boolean isSignaturePinActive() throws CardStatusException, WorkflowException {
    return true;
  }

  /** The tries left for the signature PIN; -1 when the card does not tell. */
  public int getSignaturePinCounter() {
    return -1;
  }

  /** The tries of the signature PIN when not blocked; -1 when the card does not tell. */
  public int getSignaturePinLimit() {
    return -1;
  }

  public void activateSignaturePin() throws CardStatusException, WorkflowException {
    throw new WorkflowException(getText(13000063));
  }

  public void deactivateSignaturePin() throws CardStatusException, WorkflowException {
    throw new WorkflowException(getText(13000063));
  }

  public void changeSignaturePin(byte[] oldPin, byte[] newPin) throws CardStatusException, WorkflowException {
    throw new WorkflowException(getText(13000063));
  }

  /** Sets a new signature PIN with the PUK, which unblocks it. */
  public void changeSignaturePinAlternate(byte[] puk, byte[] newPin) throws CardStatusException, WorkflowException {
    throw new WorkflowException(getText(13000063));
  }

  // The card as a signing unit sees it (SignUnit); a driver overrides what its card offers.

  /** The name of the reader the card is in. */
  public String getReaderName() {
    return session.getReaderName();
  }

  /** The card number in hex; null when it cannot be read. */
  public String getSerialNumber() {
    byte[] number = readCardNumber();
    return null == number ? null : HexUtil.toHex(number);
  }

  /** The signature certificate, DER encoded; null when the card has none. */
  public byte[] getSignatureCertificateEncoded() throws CardStatusException, WorkflowException {
    if (this instanceof CardEncryption) {
      return ((CardEncryption) this).readSignatureCertificate();
    }
    return this instanceof ByteSupplier ? ((ByteSupplier) this).readBytes() : null;
  }

  /** The attribute certificates, DER encoded; null when the card has none. */
  public byte[][] getAttributeCertificates() {
    return this instanceof CardEncryption ? ((CardEncryption) this).readAttributeCertificates() : null;
  }

  /** The authentication certificate, DER encoded; null when the card has none. */
  public byte[] getAuthCertificateEncoded() throws CardStatusException, WorkflowException {
    return this instanceof AuthPinSupportCard ? ((AuthPinSupportCard) this).readAuthCertificate() : null;
  }

  /** Whether the card signs with a PIN dialog ({@link #signWithCallback}). */
  public boolean isPinDialogSupported() {
    return true;
  }

  /** The hash and signature algorithm the card signs with: SHA-256 with its signature key's, RSA or ECDSA. */
  public String getDefaultHashAlgorithm() {
    try {
      byte[] certificate = getSignatureCertificateEncoded();
      if (null != certificate && null != new CertificateHolder(certificate).getEcParameters()) {
        return "SHA256withECDSA";
      }
    } catch (Exception e) {
      Log.info("Cannot read the signature certificate of " + getCardName() + ": " + e.getMessage());
    }
    return "SHA256withRSA";
  }

  /** Whether the card signs with RSA-PSS. */
  public boolean isPssSupported() {
    return false;
  }

  /** The authentication signature over the data. */
  public byte[] signRawWithAuthKey(byte[] data) throws CardStatusException, WorkflowException {
    if (this instanceof AuthPinSupportCard) {
      return ((AuthPinSupportCard) this).decipherData(data);
    }
    throw new WorkflowException(getText(13000074));
  }

  /** Decrypts data encrypted to the card's encryption key. */
  public byte[] decryptRaw(byte[] data) throws CardStatusException, WorkflowException {
    if (this instanceof AuthenticatedEncryptionContext) {
      return ((AuthenticatedEncryptionContext) this).decryptData(data);
    }
    if (this instanceof EncryptionContext) {
      return ((EncryptionContext) this).decryptData(data);
    }
    throw new WorkflowException(getText(13000074));
  }

  /** Ends the connection to the card. */
  public void disconnect() throws WorkflowException {
    session.close();
  }
}
