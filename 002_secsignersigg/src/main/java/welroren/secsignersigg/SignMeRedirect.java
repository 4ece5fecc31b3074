package welroren.secsignersigg;

/**
 * Shell of where sign-me sends the user back to: the remote signature providers are issue Q's to complete; until then every
 * call fails.
 */
public class SignMeRedirect {

  public static SignMeRedirect forUrl(String url) {
    throw new UnsupportedOperationException(ProviderKinds.NOT_BUILT);
  }
}
