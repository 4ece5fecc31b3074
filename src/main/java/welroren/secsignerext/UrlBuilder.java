package welroren.secsignerext;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Builds absolute links from a base, e.g. the server of an organisation (see
 * {@link OrgIdParser#getIdServerUrl}), path segments and query parameters.
 */
public class UrlBuilder {

  private final StringBuilder url;
  private final StringBuilder query = new StringBuilder();

  private UrlBuilder(String base) {
    url = new StringBuilder(base.replaceAll("/+$", ""));
  }

  public static UrlBuilder forOrg(Long orgId) {
    return new UrlBuilder(OrgIdParser.getIdServerUrl(orgId));
  }

  public static UrlBuilder of(String base) {
    return new UrlBuilder(base);
  }

  /** The link to the path on the organisation's server. */
  public static String build(Long orgId, String path) {
    return forOrg(orgId).path(path).build();
  }

  /** Appends the path segments after a '/'. */
  public UrlBuilder path(String segments) {
    url.append('/').append(segments.replaceAll("^/+|/+$", ""));
    return this;
  }

  public UrlBuilder appendPath(String segment) {
    return path(segment);
  }

  public String build() {
    return url.toString() + query;
  }

  /** Adds the query parameter (URL-encoded) unless the value is null. */
  public UrlBuilder addParam(String name, Object value) {
    if (value != null) {
      query.append(query.length() == 0 ? '?' : '&').append(name).append('=')
          .append(URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8));
    }
    return this;
  }
}
