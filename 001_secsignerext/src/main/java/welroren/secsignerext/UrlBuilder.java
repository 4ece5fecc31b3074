package welroren.secsignerext;

/**
 * Builds absolute links to the server of an organisation (see {@link OrgIdParser#getIdServerUrl}).
 */
public class UrlBuilder {

  private final StringBuilder url;

  private UrlBuilder(Long orgId) {
    url = new StringBuilder(OrgIdParser.getIdServerUrl(orgId).replaceAll("/+$", ""));
  }

  public static UrlBuilder forOrg(Long orgId) {
    return new UrlBuilder(orgId);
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

  public String build() {
    return url.toString();
  }
}
