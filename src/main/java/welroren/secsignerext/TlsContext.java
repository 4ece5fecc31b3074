package welroren.secsignerext;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

/**
 * The TLS record layer of one connection over a socket. It carries the handshake of
 * TlsHandshake, as client (connect) or server (accept), and then the application data (read,
 * write). Versions are minor version bytes: 1 TLS 1.0, 2 TLS 1.1, 3 TLS 1.2; TLS 1.3 has
 * version 3 on the wire and is marked apart.
 */
public class TlsContext {

  private static final int MAX_FRAGMENT_LENGTH = 16384;

  private final Socket socket;
  private final DataInputStream in;
  private final OutputStream out;
  private final int minVersion;
  private final int maxVersion;
  private final boolean tls13Enabled;
  private final boolean tls13Required;

  private TlsHandshake handshake;
  private ServerNameCallback serverNameCallback;
  private int version;
  private int peerVersion;
  private boolean tls13;
  private TlsCipherSuite pendingCipherSuite;
  private TlsCipherSuite readCipherSuite;
  private TlsCipherSuite writeCipherSuite;
  private CertificateHolder[] peerCertificates;
  private String serverName;
  /** Received handshake bytes that do not yet make a whole message. */
  private final ByteArrayOutputStream handshakeData = new ByteArrayOutputStream();
  private final ByteArrayOutputStream applicationData = new ByteArrayOutputStream();
  private boolean closed;

  /**
   * @param minVersion the lowest version to accept, e.g. 3 for TLS 1.2
   * @param maxVersion the highest version below TLS 1.3 to offer or accept
   * @param tls13Enabled true to offer or accept TLS 1.3
   * @param tls13Required true to accept TLS 1.3 only
   */
  public TlsContext(Socket socket, int minVersion, int maxVersion, boolean tls13Enabled,
      boolean tls13Required) throws IOException {
    this.socket = socket;
    this.in = new DataInputStream(socket.getInputStream());
    this.out = new BufferedOutputStream(socket.getOutputStream());
    this.minVersion = minVersion;
    this.maxVersion = maxVersion;
    this.tls13Enabled = tls13Enabled;
    this.tls13Required = tls13Required;
  }

  /**
   * Runs the client handshake. Below TLS 1.3 the session stored in the config for the server
   * name is offered for resumption, and the new session is stored there.
   * @param serverName the host name to send (SNI), or null
   * @param allowClientAuth true to authenticate with the config's credentials when asked
   */
  public void connect(ServerConfig config, String serverName, boolean allowClientAuth)
    throws IOException {
    this.serverName = serverName;
    handshake = new TlsHandshake(this, config, allowClientAuth);
    Object[] session = config.getSession(serverName);
    handshake.sendClientHello(maxVersion, tls13Enabled,
      null == session ? null : (byte[]) session[0],
      null == session ? null : (TlsCipherSuite) session[1],
      null == session ? null : (CertificateHolder[]) session[2], serverName);
    while (!handshake.isHandshakeComplete()) {
      readRecord();
    }
    if (!tls13) {
      config.storeSession(handshake.getSessionId(), serverName, readCipherSuite, peerCertificates,
        handshake.isEncryptionActive());
    }
  }

  /**
   * Runs the server handshake. Below TLS 1.3 the session is stored for resumption.
   * @param callback told the host name a client names, or null
   * @param requestClientAuth true to ask the client for a certificate
   */
  public void accept(RandomSource random, SessionStore store, ServerNameCallback callback,
      boolean requestClientAuth) throws IOException {
    serverNameCallback = callback;
    handshake = new TlsHandshake(this, random, store);
    handshake.setClientAuthRequested(requestClientAuth);
    while (!handshake.isHandshakeComplete()) {
      readRecord();
    }
    if (!tls13) {
      store.storeSession(handshake.getSessionId(), readCipherSuite, peerCertificates);
    }
  }

  /** The application data of the next records that carry some; null once the peer closed. */
  public byte[] read() throws IOException {
    while (applicationData.size() == 0 && !closed) {
      readRecord();
    }
    if (applicationData.size() == 0) {
      return null;
    }
    byte[] data = applicationData.toByteArray();
    applicationData.reset();
    return data;
  }

  public void write(byte[] data) throws IOException {
    send(data, 23);
  }

  /** Sends close_notify and closes the socket. */
  public void close() throws IOException {
    try {
      send(TlsAlert.create(0, 1), 21);
    }
    finally {
      socket.close();
    }
  }

  public byte[] getSessionId() {
    return handshake.getSessionId();
  }

  /** Reads one record and hands its content to the handshake or to the application data. */
  private void readRecord() throws IOException {
    int type;
    try {
      type = in.readUnsignedByte();
    }
    catch (EOFException e) {
      if (null == handshake || !handshake.isHandshakeComplete()) {
        throw new TlsProtocolException("Connection closed during the TLS handshake");
      }
      closed = true;
      return;
    }
    in.readUnsignedShort();
    byte[] fragment = new byte[in.readUnsignedShort()];
    in.readFully(fragment);
    // TLS 1.3 peers may send a plain ChangeCipherSpec for middlebox compatibility.
    if (null != readCipherSuite && !(tls13 && type == 20)) {
      fragment = readCipherSuite.decrypt(type, version, fragment);
      if (readCipherSuite instanceof Tls13CipherSuite) {
        int end = fragment.length - 1;
        while (end > 0 && fragment[end] == 0) {
          end--;
        }
        type = fragment[end];
        fragment = Arrays.copyOf(fragment, end);
      }
    }
    switch (type) {
      case 20: // ChangeCipherSpec
        handshake.processChangeCipherSpec(tls13);
        if (!tls13) {
          readCipherSuite = pendingCipherSuite;
        }
        break;
      case 21: // alert
        if (fragment[1] == 0) {
          closed = true;
        }
        else if (fragment[0] == 2) {
          throw new TlsProtocolException("Received fatal TLS alert " + fragment[1]);
        }
        else {
          Log.notice("Received TLS warning alert " + fragment[1]);
        }
        break;
      case 22: // handshake
        handshakeData.write(fragment);
        byte[] data = handshakeData.toByteArray();
        int end = 0;
        while (end + 4 <= data.length) {
          int length = ((data[end + 1] & 0xff) << 16) | ((data[end + 2] & 0xff) << 8)
            | (data[end + 3] & 0xff);
          if (end + 4 + length > data.length) {
            break;
          }
          end += 4 + length;
        }
        handshakeData.reset();
        handshakeData.write(data, end, data.length - end);
        if (end > 0) {
          handshake.processHandshakeMessages(Arrays.copyOf(data, end), serverNameCallback);
        }
        break;
      case 23: // application data
        applicationData.write(fragment);
        break;
      default:
        throw new TlsProtocolException("Unknown TLS record type " + type);
    }
  }

  /** Sends data of the content type in records, protected by the write cipher suite if set. */
  public void send(byte[] data, int type) throws IOException {
    int offset = 0;
    do {
      byte[] fragment = Arrays.copyOfRange(data, offset,
        Math.min(data.length, offset + MAX_FRAGMENT_LENGTH));
      offset += MAX_FRAGMENT_LENGTH;
      int recordType = type;
      if (null != writeCipherSuite) {
        fragment = writeCipherSuite.encrypt(type, version, fragment);
        if (writeCipherSuite instanceof Tls13CipherSuite) {
          recordType = 23;
        }
      }
      out.write(new byte[] {(byte) recordType, 3, (byte) (0 == version ? 1 : version),
        (byte) (fragment.length >> 8), (byte) fragment.length});
      out.write(fragment);
    } while (offset < data.length);
    out.flush();
  }

  /** Sends ChangeCipherSpec and then writes with the pending cipher suite. */
  public void sendChangeCipherSpec() throws IOException {
    send(new byte[] {1}, 20);
    writeCipherSuite = pendingCipherSuite;
  }

  /** Reads and writes with the suite from now on. */
  public void activateCipherSuite(TlsCipherSuite suite) {
    readCipherSuite = suite;
    writeCipherSuite = suite;
  }

  public void activatePendingReadCipher() {
    readCipherSuite = pendingCipherSuite;
  }

  public void activatePendingWriteCipher() {
    writeCipherSuite = pendingCipherSuite;
  }

  public void setPendingCipherSuite(TlsCipherSuite suite) {
    pendingCipherSuite = suite;
  }

  public TlsCipherSuite getPendingCipherSuite() {
    return pendingCipherSuite;
  }

  /** The suite that protects what this side writes. */
  public TlsCipherSuite getActiveCipherSuite() {
    return writeCipherSuite;
  }

  /** The suite that protects what the peer writes; once the handshake is done, the session's. */
  public TlsCipherSuite getSessionCipherSuite() {
    return readCipherSuite;
  }

  /**
   * The id to offer the session of this connection under after the server asked for a new
   * handshake: the session id if the suite and certificates to resume with are known, else the
   * fallback.
   */
  public byte[] prepareSessionId(byte[] sessionId, TlsCipherSuite suite,
      CertificateHolder[] peerCertificates, byte[] fallback) {
    return null != sessionId && null != suite && null != peerCertificates ? sessionId : fallback;
  }

  /** A version for messages, e.g. "TLS 1.2". */
  public static String versionToString(int version, boolean tls13) {
    return tls13 ? "TLS 1.3" : 0 == version ? "SSL 3.0" : "TLS 1." + (version - 1);
  }

  /** Sets the negotiated version. */
  public void setVersion(int version, boolean tls13) {
    this.version = version;
    this.tls13 = tls13;
  }

  public int getVersion() {
    return version;
  }

  public boolean isTls13() {
    return tls13;
  }

  /** Sets the version of the peer's hello. */
  public void setPeerVersion(int peerVersion) {
    this.peerVersion = peerVersion;
  }

  public int getPeerVersion() {
    return peerVersion;
  }

  public int getMinVersion() {
    return minVersion;
  }

  public int getMaxVersion() {
    return maxVersion;
  }

  public boolean isTls13Enabled() {
    return tls13Enabled;
  }

  public boolean isTls13Required() {
    return tls13Required;
  }

  public void setServerName(String serverName) {
    this.serverName = serverName;
  }

  /** The host name that the client named (SNI). */
  public String getServerName() {
    return serverName;
  }

  public void setPeerCertificates(CertificateHolder[] peerCertificates) {
    this.peerCertificates = peerCertificates;
  }

  /** The peer's certificate chain, end entity first; null or empty if it sent none. */
  public CertificateHolder[] getPeerCertificates() {
    return peerCertificates;
  }
}
