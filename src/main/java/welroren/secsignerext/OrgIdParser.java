package welroren.secsignerext;

/**
 * Finds the organisation a request is for from its Host header, through the settings
 * "org.host.&lt;host name&gt;=&lt;org id&gt;".
 */
public final class OrgIdParser {

  private OrgIdParser() {
  }

  /** The org id for the host (the port is ignored), or null when the host names none. */
  public static Long parse(String host) {
    if (StringUtil.isEmpty(host)) {
      return null;
    }
    String name = host.startsWith("[") ? host.substring(0, host.indexOf(']') + 1) : host.split(":")[0];
    String id = RequestContext.getInstance().getSettings().getProperties().getProperty("org.host." + name.toLowerCase());
    return id == null ? null : Long.valueOf(id.trim());
  }

  /** The public base URL of the organisation's server, as links in mails use it. */
  public static String getIdServerUrl(Long orgId) {
    return RequestContext.getInstance().getSettings().getServerUrl(orgId);
  }
}
