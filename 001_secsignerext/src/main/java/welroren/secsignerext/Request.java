package welroren.secsignerext;

/**
 * An uplink request as given to a {@link BaseConnection}: the URL to call.
 */
public class Request {

  private final String url;

  public Request(String url) {
    this.url = url;
  }

  public String getUrl() {
    return url;
  }
}
