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

  /** The URL with the query parameters ("name=value") appended. */
  public static String appendQuery(String url, String query) {
    return url + (url.contains("?") ? "&" : "?") + query;
  }
}
