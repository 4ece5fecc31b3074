package welroren.secsignersigg;

/**
 * A document hash of a Swisscom signing request and the signature it gets.
 */
public interface SwisscomDocument {

  void setName(String name);

  String getName();

  byte[] getHash();

  /** The CMS signature of the hash, null while none is given. */
  byte[] getSignature();

  void setSignature(byte[] signature);
}
