package welroren.secsignerext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What a TLS client brings to the servers it connects to: its random source, the credentials it
 * authenticates with when a server asks (or null), and the TLS 1.2 sessions it may resume, one per
 * server name.
 */
public class ServerConfig {

  private final RandomSource random;
  private final CredentialSet credentials;
  private final Map<String, Object[]> sessions = new ConcurrentHashMap<>();

  public ServerConfig(RandomSource random, CredentialSet credentials) {
    this.random = random;
    this.credentials = credentials;
  }

  public RandomSource getRandom() {
    return random;
  }

  public CredentialSet getCredentials() {
    return credentials;
  }

  /**
   * Keeps a session to offer when connecting to the server name again; a null id keeps nothing.
   * @param suite the session's cipher suite, which holds its master secret
   * @param peerCertificates the server's certificates
   * @param authenticated whether this client sent a certificate in the session; not needed to
   *        resume it
   */
  public void storeSession(byte[] sessionId, String serverName, TlsCipherSuite suite,
      CertificateHolder[] peerCertificates, boolean authenticated) {
    if (null != sessionId && null != suite) {
      sessions.put(String.valueOf(serverName), new Object[] {sessionId, suite, peerCertificates});
    }
  }

  /** The session stored for the server name: its id, cipher suite and server certificates. */
  public Object[] getSession(String serverName) {
    return sessions.get(String.valueOf(serverName));
  }
}
