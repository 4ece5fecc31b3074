package welroren.secsignerext;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-384 over the bytes given to update.
 */
public class Sha384Digest implements Digest {

  private final MessageDigest digest;

  public Sha384Digest() {
    try {
      digest = MessageDigest.getInstance("SHA-384");
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException("SHA-384 is not available", e);
    }
  }

  @Override
  public void update(byte[] data, int offset, int length) {
    digest.update(data, offset, length);
  }

  @Override
  public byte[] computeHash() {
    return digest.digest();
  }
}
