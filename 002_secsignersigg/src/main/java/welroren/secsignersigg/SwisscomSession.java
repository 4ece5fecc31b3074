package welroren.secsignersigg;

/**
 * Shell of a session of the Swisscom signing service (a temporary sign unit): the remote signature providers are issue Q's to complete; until then every
 * call fails.
 */
public class SwisscomSession {

  public EncodedCertificate2[] getCertificates() {
    throw new UnsupportedOperationException(ProviderKinds.NOT_BUILT);
  }

  public byte[] sign(byte[] hash, boolean pss) {
    throw new UnsupportedOperationException(ProviderKinds.NOT_BUILT);
  }

  public void close() {
    throw new UnsupportedOperationException(ProviderKinds.NOT_BUILT);
  }
}
