package welroren.secsignersigg;

import java.sql.Connection;

/**
 * Shell of a document hash of a Swisscom request: the remote signature providers are issue Q's to complete; until then every
 * call fails.
 */
public class SwisscomDocumentImpl implements SwisscomDocument {

  public SwisscomDocumentImpl(byte[] hash, Connection connection) {
    throw new UnsupportedOperationException(ProviderKinds.NOT_BUILT);
  }

  public void setName(String name) {
    throw new UnsupportedOperationException(ProviderKinds.NOT_BUILT);
  }

  public byte[] getSignature() {
    throw new UnsupportedOperationException(ProviderKinds.NOT_BUILT);
  }
}
