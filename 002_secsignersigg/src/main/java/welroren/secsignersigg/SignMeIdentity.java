package welroren.secsignersigg;

/**
 * Shell of sign-me identities: the remote signature providers are issue Q's to complete; until then every
 * call fails.
 */
public class SignMeIdentity {

  public static boolean isIdentityId(String usernameOrIdentity) {
    throw new UnsupportedOperationException(ProviderKinds.NOT_BUILT);
  }
}
