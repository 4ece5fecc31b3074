package welroren.secsignerext;

import java.io.IOException;

import welroren.common.PropertyUtil;
import welroren.http.TCPHostPort;

/**
 * The web proxy of uplink connections, from the settings: "proxy.host" and "proxy.port", the
 * credentials "proxy.username" and "proxy.password" for a proxy that asks for them, and
 * "proxy.keepSystemSettings" to leave the JVM's proxy properties as they are. Outside the server
 * (no request context) the JVM's proxy properties are kept.
 */
public final class ProxyUtils {

  private ProxyUtils() {
  }

  private static PropertyUtil settings() {
    try {
      return RequestContext.getInstance().getSettings().getProperties();
    } catch (IllegalStateException e) {
      return null;
    }
  }

  /** True when the JVM's proxy properties are to be left as they are. */
  public static boolean keepSystemProxySettings() {
    PropertyUtil settings = settings();
    return settings == null || settings.getBoolean("proxy.keepSystemSettings", false);
  }

  /** The proxies for connections to the host: the configured one for every host, or none. */
  public static TCPHostPort[] getProxies(String host) {
    PropertyUtil settings = settings();
    String proxyHost = settings == null ? null : settings.getString("proxy.host", null);
    if (StringUtil.isEmpty(proxyHost)) {
      return new TCPHostPort[0];
    }
    return new TCPHostPort[] {new TCPHostPort(proxyHost, settings.getInt("proxy.port", 8080))};
  }

  /**
   * The user name and password for the proxy that asked for them.
   *
   * @param proxyHost the proxy's host name
   * @param proxyPort the proxy's port
   * @param authenticateHeader the proxy's Proxy-Authenticate header line, null when it sent none
   * @param alreadyAsked true when the proxy has refused the credentials given before
   * @throws IOException when the proxy refused the configured credentials
   */
  public static String[] requestCredentials(String proxyHost, int proxyPort, String authenticateHeader,
      boolean alreadyAsked) throws IOException {
    if (alreadyAsked) {
      throw new IOException("The proxy " + proxyHost + ":" + proxyPort + " refused the configured credentials ("
          + authenticateHeader + ").");
    }
    PropertyUtil settings = settings();
    return settings == null ? new String[2]
        : new String[] {settings.getString("proxy.username", null), settings.getString("proxy.password", null)};
  }
}
