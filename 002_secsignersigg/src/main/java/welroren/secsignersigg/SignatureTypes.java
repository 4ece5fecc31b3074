package welroren.secsignersigg;

/**
 * Shell of the signature kinds of workflow actions: the remote signature providers are issue Q's to complete; until then every
 * call fails.
 */
public class SignatureTypes {

  public static boolean isSingleDocument(int actionType) {
    throw new UnsupportedOperationException(ProviderKinds.NOT_BUILT);
  }

  public static boolean isDigitalSeal(int actionType) {
    throw new UnsupportedOperationException(ProviderKinds.NOT_BUILT);
  }

  public static int getAnnotationType(int actionType) {
    throw new UnsupportedOperationException(ProviderKinds.NOT_BUILT);
  }
}
