package welroren.secsignersigg;

/**
 * Shell of a document's signature from sign-me: the remote signature providers are issue Q's to complete; until then every
 * call fails.
 */
public class SignMeSignature {

  public SignMeState getState() {
    throw new UnsupportedOperationException(ProviderKinds.NOT_BUILT);
  }

  public byte[] getSignature() {
    throw new UnsupportedOperationException(ProviderKinds.NOT_BUILT);
  }

  public String getDocumentName() {
    throw new UnsupportedOperationException(ProviderKinds.NOT_BUILT);
  }
}
