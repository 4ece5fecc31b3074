package welroren.secsignersigg;

/**
 * Shell of the documents of sign-me requests: the remote signature providers are issue Q's to complete; until then every
 * call fails.
 */
public class SignMeHelper {

  public static Object createDocument(byte[] content, SignatureFormat format, boolean singleDocument, boolean seal, boolean identity) {
    throw new UnsupportedOperationException(ProviderKinds.NOT_BUILT);
  }
}
