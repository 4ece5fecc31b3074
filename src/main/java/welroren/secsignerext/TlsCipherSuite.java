package welroren.secsignerext;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A TLS 1.0 to 1.2 cipher suite with AES in CBC mode and an HMAC, or AES-GCM, and the record
 * protection of one connection once its keys are set by init. Each direction counts its own
 * record sequence numbers.
 */
public abstract class TlsCipherSuite {

  private final int id;
  private final int keyLength;
  private final int macKeyLength;
  private final Digest digest;
  private final RandomSource random = new RandomSource();

  protected byte[] writeKey;
  protected byte[] readKey;
  protected byte[] writeIv;
  protected byte[] readIv;
  protected long writeSequence;
  protected long readSequence;
  private byte[] writeMacKey;
  private byte[] readMacKey;
  private byte[] masterSecret;

  /**
   * @param id the suite's code, e.g. 49199 for TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256
   * @param keyLength the AES key length in bytes
   * @param macKeyLength 20 for HMAC-SHA1, 32 for HMAC-SHA256, 0 for AES-GCM
   * @param digest the hash of the TLS 1.2 PRF and the Finished messages
   */
  protected TlsCipherSuite(int id, int keyLength, int macKeyLength, Digest digest) {
    this.id = id;
    this.keyLength = keyLength;
    this.macKeyLength = macKeyLength;
    this.digest = digest;
  }

  /** True for the suites with an ECDHE key exchange. */
  public static boolean isEcdhe(int id) {
    return (id & 0xff00) == 0xc000;
  }

  public int getId() {
    return id;
  }

  public int getKeyLength() {
    return keyLength;
  }

  public int getMacKeyLength() {
    return macKeyLength;
  }

  public Digest getDigest() {
    return digest;
  }

  public boolean isAead() {
    return macKeyLength == 0;
  }

  /** The IV length that TLS 1.0 takes from the key block. */
  public int getIvLength() {
    return isAead() ? 12 : 16;
  }

  /** The implicit part of a TLS 1.2 GCM nonce; 0 for CBC, whose IVs are sent. */
  public int getFixedIvLength() {
    return isAead() ? 4 : 0;
  }

  public byte[] getMasterSecret() {
    return masterSecret;
  }

  /**
   * Sets the keys. The IVs are null when they are sent with each record (CBC from TLS 1.1 on).
   * @param server true if this side is the server, which writes with the server keys
   */
  public void init(byte[] clientMacKey, byte[] serverMacKey, byte[] clientKey, byte[] serverKey,
      byte[] clientIv, byte[] serverIv, byte[] masterSecret, boolean server) {
    this.writeMacKey = server ? serverMacKey : clientMacKey;
    this.readMacKey = server ? clientMacKey : serverMacKey;
    this.writeKey = server ? serverKey : clientKey;
    this.readKey = server ? clientKey : serverKey;
    this.writeIv = server ? serverIv : clientIv;
    this.readIv = server ? clientIv : serverIv;
    this.masterSecret = masterSecret;
  }

  /** The protected fragment of a record of the content type. */
  public byte[] encrypt(int type, int version, byte[] data) throws TlsProtocolException {
    long sequence = writeSequence++;
    try {
      if (isAead()) {
        byte[] explicitNonce = ArrayUtils.toBytes(sequence);
        byte[] encrypted = gcm(Cipher.ENCRYPT_MODE, writeKey, concat(writeIv, explicitNonce),
          additionalData(sequence, type, version, data.length), data);
        return concat(explicitNonce, encrypted);
      }
      byte[] mac = mac(writeMacKey, sequence, type, version, data, data.length);
      int padding = 16 - (data.length + mac.length) % 16;
      byte[] plain = Arrays.copyOf(concat(data, mac), data.length + mac.length + padding);
      Arrays.fill(plain, data.length + mac.length, plain.length, (byte) (padding - 1));
      byte[] iv = writeIv;
      if (null == iv) {
        iv = new byte[16];
        random.nextBytes(iv);
      }
      Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
      aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(writeKey, "AES"), new IvParameterSpec(iv));
      byte[] encrypted = aes.doFinal(plain);
      if (null != writeIv) {
        // TLS 1.0 chains the IV from the last cipher block.
        writeIv = Arrays.copyOfRange(encrypted, encrypted.length - 16, encrypted.length);
        return encrypted;
      }
      return concat(iv, encrypted);
    } catch (GeneralSecurityException e) {
      throw new TlsProtocolException("TLS record encryption failed: " + e);
    }
  }

  /** The data of a protected record fragment of the content type. */
  public byte[] decrypt(int type, int version, byte[] fragment) throws TlsProtocolException {
    long sequence = readSequence++;
    try {
      if (isAead()) {
        byte[] encrypted = Arrays.copyOfRange(fragment, 8, fragment.length);
        return gcm(Cipher.DECRYPT_MODE, readKey, concat(readIv, Arrays.copyOf(fragment, 8)),
          additionalData(sequence, type, version, encrypted.length - 16), encrypted);
      }
      byte[] iv = null == readIv ? Arrays.copyOf(fragment, 16) : readIv;
      byte[] encrypted = null == readIv ? Arrays.copyOfRange(fragment, 16, fragment.length) : fragment;
      if (null != readIv) {
        readIv = Arrays.copyOfRange(fragment, fragment.length - 16, fragment.length);
      }
      Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
      aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(readKey, "AES"), new IvParameterSpec(iv));
      byte[] plain = aes.doFinal(encrypted);
      int length = plain.length - (plain[plain.length - 1] & 0xff) - 1 - macKeyLength;
      if (length < 0 || !MessageDigest.isEqual(mac(readMacKey, sequence, type, version, plain, length),
          Arrays.copyOfRange(plain, length, length + macKeyLength))) {
        throw new TlsProtocolException("TLS record with bad MAC");
      }
      return Arrays.copyOf(plain, length);
    } catch (AEADBadTagException e) {
      throw new TlsProtocolException("TLS record with bad authentication tag");
    } catch (GeneralSecurityException | ArrayIndexOutOfBoundsException e) {
      throw new TlsProtocolException("TLS record decryption failed: " + e);
    }
  }

  /** Sequence number, type, version and length, which the MAC or tag of a record covers. */
  private static byte[] additionalData(long sequence, int type, int version, int length) {
    return concat(ArrayUtils.toBytes(sequence),
      new byte[] {(byte) type, 3, (byte) version, (byte) (length >> 8), (byte) length});
  }

  private byte[] mac(byte[] key, long sequence, int type, int version, byte[] data, int length)
    throws GeneralSecurityException {
    String algorithm = macKeyLength == 20 ? "HmacSHA1" : "HmacSHA256";
    Mac mac = Mac.getInstance(algorithm);
    mac.init(new SecretKeySpec(key, algorithm));
    mac.update(additionalData(sequence, type, version, length));
    mac.update(data, 0, length);
    return mac.doFinal();
  }

  /** AES-GCM with a 16 byte tag. */
  protected static byte[] gcm(int mode, byte[] key, byte[] nonce, byte[] aad, byte[] data)
    throws GeneralSecurityException {
    Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
    aes.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
    aes.updateAAD(aad);
    return aes.doFinal(data);
  }

  protected static byte[] concat(byte[] a, byte[] b) {
    byte[] result = Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, result, a.length, b.length);
    return result;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName();
  }
}
