package welroren.secsignersigg;

/**
 * Shell of signature encodings: the remote signature providers are issue Q's to complete; until then every
 * call fails.
 */
public class SignatureConverter {

  public static byte[] toX962(byte[] signature) {
    throw new UnsupportedOperationException(ProviderKinds.NOT_BUILT);
  }
}
