package welroren.secsignerext;

/**
 * A message digest fed while data streams by.
 */
public interface Digest {

  void update(byte[] data, int offset, int length);

  void update(byte[] data);

  /** The digest of all data given so far; the digest then starts anew. */
  byte[] digest();

  /** The digest of all data given so far. */
  byte[] computeHash();

  /** Drops the data given so far. */
  void reset();

  /** A digest of the same kind that has seen the same data. */
  Digest copy();

  /** The length of the digest value in bytes. */
  int getDigestLength();

  /** The JDK name of the algorithm, e.g. "SHA-256". */
  String getAlgorithmId();

  /** The object identifier of the digest algorithm. */
  CryptoParams getAlgorithmOid();

  /** The object identifier of the signature algorithm made with this digest. */
  CryptoParams getSignatureOid();

  /** The id of the digest in a composite signature: its length in bytes. */
  int getDigestId();
}
