package welroren.secsignerext;

/**
 * An AES key of secure messaging (from a PACE run).
 */
public class AesKey {

  private final byte[] key;

  /** @param key 16, 24 or 32 bytes */
  public AesKey(byte[] key) throws KeyDerivationException {
    if (16 != key.length && 24 != key.length && 32 != key.length) {
      throw new KeyDerivationException("An AES key has 16, 24 or 32 bytes, not " + key.length);
    }
    this.key = key.clone();
  }

  public byte[] getKey() {
    return key.clone();
  }

  /** The cipher's block length in bytes. */
  public int getBlockLength() {
    return 16;
  }
}
