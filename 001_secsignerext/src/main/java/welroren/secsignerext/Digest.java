package welroren.secsignerext;

/**
 * A message digest fed while data streams by.
 */
public interface Digest {

  void update(byte[] data, int offset, int length);

  /** The digest of all data given so far. */
  byte[] computeHash();
}
