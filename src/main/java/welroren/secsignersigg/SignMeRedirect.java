package welroren.secsignersigg;

/**
 * Where sign-me sends the user back to once the signature is given.
 */
public class SignMeRedirect {

  private final String url;

  private SignMeRedirect(String url) {
    this.url = url;
  }

  public static SignMeRedirect forUrl(String url) {
    return new SignMeRedirect(url);
  }

  public String getUrl() {
    return url;
  }
}
