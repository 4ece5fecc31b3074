package welroren.secsignerext;

import java.io.Serializable;

/**
 * The parameters of a content encryption: the cipher transformation, its key algorithm, the length
 * of the initialisation vector and of the authentication tag.
 */
public class CipherKey implements Serializable {

  private static final long serialVersionUID = 1L;

  /** AES in GCM mode with a 96-bit IV and a 128-bit tag. */
  public static final CipherKey AES_GCM = new CipherKey("AES/GCM/NoPadding", "AES", 12, 128);

  private final String transformation;
  private final String keyAlgorithm;
  private final int ivLength;
  private final int tagBits;

  public CipherKey(String transformation, String keyAlgorithm, int ivLength, int tagBits) {
    this.transformation = transformation;
    this.keyAlgorithm = keyAlgorithm;
    this.ivLength = ivLength;
    this.tagBits = tagBits;
  }

  public String getTransformation() {
    return transformation;
  }

  public String getKeyAlgorithm() {
    return keyAlgorithm;
  }

  public int getIvLength() {
    return ivLength;
  }

  public int getTagBits() {
    return tagBits;
  }
}
