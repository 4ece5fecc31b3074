package welroren.secsignerext;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1, the hash of PACE's key derivation for 128-bit keys.
 */
public class HashFunction {

  private final MessageDigest digest;

  public HashFunction() {
    try {
      digest = MessageDigest.getInstance("SHA-1");
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException("SHA-1 is not available", e);
    }
  }

  public void update(byte[] data) {
    digest.update(data);
  }

  public byte[] digest() {
    return digest.digest();
  }
}
