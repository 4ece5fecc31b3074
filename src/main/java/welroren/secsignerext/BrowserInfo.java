package welroren.secsignerext;

/**
 * What the User-Agent header tells of the client.
 */
public class BrowserInfo {

  private final String userAgent;

  public BrowserInfo(String userAgent) {
    this.userAgent = userAgent == null ? "" : userAgent;
  }

  public String getUserAgent() {
    return userAgent;
  }
}
