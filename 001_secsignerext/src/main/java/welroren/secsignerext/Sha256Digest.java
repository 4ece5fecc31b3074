package welroren.secsignerext;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 over the bytes given to update.
 */
public class Sha256Digest implements Digest {

  private final MessageDigest digest;

  public Sha256Digest() {
    try {
      digest = MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException("SHA-256 is not available", e);
    }
  }

  public void update(byte[] data) {
    digest.update(data);
  }

  @Override
  public void update(byte[] data, int offset, int length) {
    digest.update(data, offset, length);
  }

  public byte[] digest() {
    return digest.digest();
  }

  @Override
  public byte[] computeHash() {
    return digest();
  }
}
