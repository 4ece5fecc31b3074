package welroren.secsignerext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What a TLS server keeps across connections: the credentials it presents for every host name,
 * its TLS 1.2 sessions by id and its TLS 1.3 session tickets.
 */
public class SessionStore {

  /** The empty server_name extension that confirms a client's SNI. */
  private static final byte[] SERVER_NAME_ACK = {0, 0, 0, 0};

  private final ServerCredentials credentials;
  private final Map<String, Object[]> sessions = new ConcurrentHashMap<>();
  private final Map<String, SessionTicket> tickets = new ConcurrentHashMap<>();

  public SessionStore(ServerCredentials credentials) {
    this.credentials = credentials;
  }

  /** The credentials to present for the host name (null if none was named). */
  public ServerCredentials getCredentials(String hostname) {
    return credentials;
  }

  /**
   * The extensions to answer a ClientHello's extensions with: the empty server_name extension
   * when the client named a host, else null.
   */
  public byte[] getExtensionResponse(byte[] extensionData, String hostname) {
    return null == hostname ? null : SERVER_NAME_ACK;
  }

  /** Keeps a TLS 1.2 session for resumption by its id. */
  public void storeSession(byte[] sessionId, TlsCipherSuite suite, CertificateHolder[] peerCertificates) {
    sessions.put(HexUtil.encode(sessionId), new Object[] {suite, peerCertificates});
  }

  /** The session with the id: its cipher suite and the client's certificates; null if unknown. */
  public Object[] getSession(byte[] sessionId) {
    return sessions.get(HexUtil.encode(sessionId));
  }

  public void addTicket(SessionTicket ticket) {
    tickets.put(HexUtil.encode(ticket.getTicket()), ticket);
  }

  /** The ticket with the bytes that a client presents; null if unknown. */
  public SessionTicket getTicket(byte[] ticket) {
    return tickets.get(HexUtil.encode(ticket));
  }
}
