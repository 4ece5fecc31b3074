package welroren.secsignersigg;

import java.sql.Connection;

/**
 * A document hash of a Swisscom request, with its name and, once given, its signature.
 */
public class SwisscomDocumentImpl implements SwisscomDocument {

  private final byte[] hash;
  private String name;
  private byte[] signature;

  /** @param connection not used: the hash is all the request needs */
  public SwisscomDocumentImpl(byte[] hash, Connection connection) {
    this.hash = hash;
  }

  @Override
  public void setName(String name) {
    this.name = name;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public byte[] getHash() {
    return hash;
  }

  @Override
  public byte[] getSignature() {
    return signature;
  }

  @Override
  public void setSignature(byte[] signature) {
    this.signature = signature;
  }
}
