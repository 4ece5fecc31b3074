package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

import javax.smartcardio.CommandAPDU;

/**
 * Secure messaging with AES keys (ISO 7816-4 as used after PACE): command data encrypted in DO87,
 * Le in DO97 and an AES-CMAC in DO8E over the send sequence counter; responses checked and
 * decrypted the same way.
 */
public class SecureMessagingState {

  private final boolean macOnly;
  private final AesKey encryptionKey;
  private final AesKey ivKey;
  private final AesKey macKey;
  private final byte[] initialVector;
  private BigInteger sendSequenceCounter;

  /**
   * @param macOnly command data is sent plain (DO81), only MACs protect it
   * @param ivKey the key that encrypts the counter into the initialisation vector
   * @param initialVector a fixed initialisation vector instead, or null
   * @param sendSequenceCounter the counter's start
   */
  public SecureMessagingState(boolean macOnly, AesKey encryptionKey, AesKey ivKey, AesKey macKey,
      byte[] initialVector, BigInteger sendSequenceCounter) {
    this.macOnly = macOnly;
    this.encryptionKey = encryptionKey;
    this.ivKey = ivKey;
    this.macKey = macKey;
    this.initialVector = initialVector;
    this.sendSequenceCounter = sendSequenceCounter;
  }

  /** The protected command of a plain command APDU. */
  public byte[] wrap(byte[] apdu) throws WorkflowException {
    CommandAPDU plain = new CommandAPDU(apdu);
    sendSequenceCounter = sendSequenceCounter.add(BigInteger.ONE);
    ByteArrayOutputStream objects = new ByteArrayOutputStream();
    byte[] data = plain.getData();
    if (data.length > 0) {
      if (macOnly) {
        objects.writeBytes(new DynamicAuthData(0x81, data).getEncoded());
      } else {
        byte[] cryptogram = cipher(pad(data), true);
        byte[] value = new byte[cryptogram.length + 1];
        value[0] = 0x01;
        System.arraycopy(cryptogram, 0, value, 1, cryptogram.length);
        objects.writeBytes(new DynamicAuthData(0x87, value).getEncoded());
      }
    }
    if (plain.getNe() > 0) {
      int ne = plain.getNe();
      byte[] le = ne > 256 ? new byte[] {(byte) (ne >> 8), (byte) ne} : new byte[] {(byte) ne};
      objects.writeBytes(new DynamicAuthData(0x97, le).getEncoded());
    }
    byte[] header = {(byte) (plain.getCLA() | 0x0C), (byte) plain.getINS(), (byte) plain.getP1(), (byte) plain.getP2()};
    ByteArrayOutputStream macInput = new ByteArrayOutputStream();
    macInput.writeBytes(pad(header));
    macInput.writeBytes(objects.toByteArray());
    objects.writeBytes(new DynamicAuthData(0x8E, mac(macInput.toByteArray())).getEncoded());
    return new CommandAPDU(header[0], header[1], header[2], header[3], objects.toByteArray(), 65536).getBytes();
  }

  /** The plain response of a protected one; a wrong MAC throws. */
  public byte[] unwrap(byte[] response) throws WorkflowException {
    sendSequenceCounter = sendSequenceCounter.add(BigInteger.ONE);
    if (response.length <= 2) {
      return response;
    }
    byte[] rest = Arrays.copyOf(response, response.length - 2);
    ByteArrayOutputStream macInput = new ByteArrayOutputStream();
    byte[] cryptogram = null;
    byte[] plainData = null;
    byte[] status = Arrays.copyOfRange(response, response.length - 2, response.length);
    byte[] mac = null;
    while (rest.length > 1) {
      DynamicAuthData object = new DynamicAuthData(rest);
      switch (object.getTag()) {
      case 0x87: cryptogram = Arrays.copyOfRange(object.getValue(), 1, object.getValue().length); break;
      case 0x81: plainData = object.getValue(); break;
      case 0x99: status = object.getValue(); break;
      case 0x8E: mac = object.getValue(); break;
      default: break;
      }
      if (0x8E != object.getTag()) {
        macInput.writeBytes(object.getEncoded());
      }
      rest = object.getNext();
    }
    if (null == mac || !Arrays.equals(mac, mac(macInput.toByteArray()))) {
      throw new WorkflowException("The card's response failed the secure messaging check");
    }
    byte[] data = null != cryptogram ? unpad(cipher(cryptogram, false)) : null != plainData ? plainData : new byte[0];
    byte[] result = Arrays.copyOf(data, data.length + 2);
    System.arraycopy(status, 0, result, data.length, 2);
    return result;
  }

  private byte[] counterBlock() {
    byte[] counter = sendSequenceCounter.toByteArray();
    byte[] block = new byte[16];
    int length = Math.min(counter.length, 16);
    System.arraycopy(counter, counter.length - length, block, 16 - length, length);
    return block;
  }

  private byte[] mac(byte[] input) {
    ByteArrayOutputStream all = new ByteArrayOutputStream();
    all.writeBytes(counterBlock());
    all.writeBytes(input);
    return new MacCalculator(macKey).computeMac(pad(all.toByteArray()), 8);
  }

  /** AES-CBC with the IV of the counter (or the fixed one). */
  private byte[] cipher(byte[] data, boolean encrypt) throws WorkflowException {
    try {
      ByteArrayOutputStream ivOut = new ByteArrayOutputStream();
      byte[] iv = initialVector;
      if (null == iv) {
        EncryptOutputStream ivStream = new EncryptOutputStream(ivOut, ivKey, true, false);
        ivStream.write(new byte[16], 0, 16);
        ivStream.write(counterBlock(), 0, 16);
        ivStream.finish();
        iv = ivOut.toByteArray();
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      EncryptOutputStream stream = new EncryptOutputStream(out, encryptionKey, encrypt, false);
      stream.write(iv, 0, iv.length);
      stream.write(data, 0, data.length);
      stream.finish();
      return out.toByteArray();
    } catch (IOException e) {
      throw new WorkflowException("Secure messaging failed: " + e.getMessage(), e);
    }
  }

  /** ISO 7816-4 padding to whole AES blocks: 80 and zeros. */
  static byte[] pad(byte[] data) {
    byte[] padded = Arrays.copyOf(data, (data.length / 16 + 1) * 16);
    padded[data.length] = (byte) 0x80;
    return padded;
  }

  /** Removes ISO 7816-4 padding. */
  static byte[] unpad(byte[] data) {
    int end = data.length - 1;
    while (end > 0 && 0 == data[end]) {
      end--;
    }
    return Arrays.copyOf(data, end);
  }
}
