package welroren.secsignersigg;

/**
 * Shell of the login signature of a seal-me process: the remote signature providers are issue Q's to complete; until then every
 * call fails.
 */
public class EncodedSignature {

  public void update(byte[] data) {
    throw new UnsupportedOperationException(ProviderKinds.NOT_BUILT);
  }

  public byte[] digest() {
    throw new UnsupportedOperationException(ProviderKinds.NOT_BUILT);
  }
}
