package welroren.secsignersigg;

/**
 * A document hash of a Swisscom signing request and the signature it gets (issue Q).
 */
public interface SwisscomDocument {

  void setName(String name);

  byte[] getSignature();
}
