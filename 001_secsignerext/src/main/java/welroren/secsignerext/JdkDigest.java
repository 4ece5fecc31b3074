package welroren.secsignerext;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A Digest over a JDK MessageDigest; the subclasses name the algorithm.
 */
public abstract class JdkDigest implements Digest, Cloneable {

  private MessageDigest digest;

  protected JdkDigest(String algorithm) {
    try {
      digest = MessageDigest.getInstance(algorithm);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(algorithm + " is not available", e);
    }
  }

  @Override
  public void update(byte[] data) {
    digest.update(data);
  }

  @Override
  public void update(byte[] data, int offset, int length) {
    digest.update(data, offset, length);
  }

  @Override
  public byte[] digest() {
    return digest.digest();
  }

  @Override
  public byte[] computeHash() {
    return digest();
  }

  @Override
  public void reset() {
    digest.reset();
  }

  @Override
  public Digest copy() {
    try {
      JdkDigest copy = (JdkDigest) super.clone();
      copy.digest = (MessageDigest) digest.clone();
      return copy;
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public int getDigestLength() {
    return digest.getDigestLength();
  }

  @Override
  public String getAlgorithmId() {
    return digest.getAlgorithm();
  }
}
