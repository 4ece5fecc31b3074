package welroren.secsignersigg;

/**
 * Builds the URLs that send the user to a remote signature provider.
 */
public final class UrlUtil {

  private UrlUtil() {
  }

  /** The URL with the parameter ("name=value", see {@link ParamUtil#param}) appended to its query. */
  public static String appendParameter(String url, String parameter) {
    return url + (url.indexOf('?') < 0 ? '?' : '&') + parameter;
  }
}
