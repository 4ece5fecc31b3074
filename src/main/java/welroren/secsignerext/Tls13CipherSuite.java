package welroren.secsignerext;

import java.security.GeneralSecurityException;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;

/**
 * A TLS 1.3 AES-GCM cipher suite: the record protection of RFC 8446 section 5.2, with the
 * content type inside the encrypted data, and the signature schemes that go with its hash.
 */
public abstract class Tls13CipherSuite extends TlsCipherSuite {

  private final int ecdsaSignatureScheme;
  private final int rsaSignatureScheme;

  protected Tls13CipherSuite(int id, int keyLength, Digest digest, int ecdsaSignatureScheme,
      int rsaSignatureScheme) {
    super(id, keyLength, 0, digest);
    this.ecdsaSignatureScheme = ecdsaSignatureScheme;
    this.rsaSignatureScheme = rsaSignatureScheme;
  }

  /** The length of the per-record nonce and of the IVs. */
  public static int getNonceLength() {
    return 12;
  }

  public int getEcdsaSignatureScheme() {
    return ecdsaSignatureScheme;
  }

  public int getRsaSignatureScheme() {
    return rsaSignatureScheme;
  }

  /** The encrypted data followed by the content type; the record goes out as type 23. */
  @Override
  public byte[] encrypt(int type, int version, byte[] data) throws TlsProtocolException {
    byte[] inner = concat(data, new byte[] {(byte) type});
    try {
      return gcm(Cipher.ENCRYPT_MODE, writeKey, nonce(writeIv, writeSequence++),
        header(inner.length + 16), inner);
    } catch (GeneralSecurityException e) {
      throw new TlsProtocolException("TLS record encryption failed: " + e);
    }
  }

  /** The decrypted data, with the inner content type and any zero padding at its end. */
  @Override
  public byte[] decrypt(int type, int version, byte[] fragment) throws TlsProtocolException {
    try {
      return gcm(Cipher.DECRYPT_MODE, readKey, nonce(readIv, readSequence++), header(fragment.length),
        fragment);
    } catch (AEADBadTagException e) {
      throw new TlsProtocolException("TLS record with bad authentication tag");
    } catch (GeneralSecurityException e) {
      throw new TlsProtocolException("TLS record decryption failed: " + e);
    }
  }

  /** The IV with the sequence number XORed into its last 8 bytes. */
  private static byte[] nonce(byte[] iv, long sequence) {
    byte[] nonce = iv.clone();
    byte[] counter = ArrayUtils.toBytes(sequence);
    for (int i = 0; i < 8; i++) {
      nonce[nonce.length - 8 + i] ^= counter[i];
    }
    return nonce;
  }

  private static byte[] header(int length) {
    return new byte[] {23, 3, 3, (byte) (length >> 8), (byte) length};
  }
}
