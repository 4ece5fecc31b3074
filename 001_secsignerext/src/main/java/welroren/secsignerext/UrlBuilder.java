package welroren.secsignerext;

/**
 * Builds a URL from a base and path segments.
 */
public final class UrlBuilder {

  private final StringBuilder url;

  private UrlBuilder(String base) {
    this.url = new StringBuilder(base);
  }

  public static UrlBuilder of(String base) {
    return new UrlBuilder(base);
  }

  /** Appends the segment after one '/'. */
  public UrlBuilder appendPath(String segment) {
    if (url.length() == 0 || url.charAt(url.length() - 1) != '/') {
      url.append('/');
    }
    url.append(segment.startsWith("/") ? segment.substring(1) : segment);
    return this;
  }

  public String build() {
    return url.toString();
  }
}
