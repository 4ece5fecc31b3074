package welroren.secsignersigg;

/**
 * Shell of validation data from sign-me: the remote signature providers are issue Q's to complete; until then every
 * call fails.
 */
public class SignMeHash {

  public byte[] getData() {
    throw new UnsupportedOperationException(ProviderKinds.NOT_BUILT);
  }
}
