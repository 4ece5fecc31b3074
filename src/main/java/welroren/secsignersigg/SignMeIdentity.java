package welroren.secsignersigg;

/**
 * The identities of sign-me: an identity id names a certificate, "identity:&lt;serial number&gt;:&lt;issuer
 * name&gt;" (see {@link SignMeRemoteSigner#buildIdentityId}); any other name is a user name.
 */
public final class SignMeIdentity {

  static final String PREFIX = "identity:";

  private SignMeIdentity() {
  }

  public static boolean isIdentityId(String usernameOrIdentity) {
    return usernameOrIdentity != null && usernameOrIdentity.startsWith(PREFIX);
  }
}
