/*
 * Runs the TLS engine, TlsContext and its handshake, over loopback sockets in both roles: as a
 * client against a JDK SSLServerSocket, as a server for a JDK SSLSocket, and against itself with
 * client authentication. Two RSA key pairs with self-signed certificates are made once, and the
 * JDK side trusts only the server certificate. Server-side work runs on a shared thread pool, and
 * its Future carries any server failure back to the test thread within ten seconds. Resumption is
 * checked by reusing one SessionStore across connections, and the failure cases check exact
 * exception types and messages.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The TLS engine (TlsHandshake through the record layer TlsContext) over loopback sockets,
 * against the JDK's TLS and against itself.
 */
class TlsHandshakeTest {

  /**
   * Sockets bind only to the loopback address, and port 0 lets the system pick a free port for
   * each server.
   */
  private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
  /**
   * Five ASCII bytes, which fit in the 100-byte buffer of the JDK echo side.
   */
  private static final byte[] PING = "ping\n".getBytes(StandardCharsets.US_ASCII);

  /**
   * Cached pool, so each server side runs on its own thread while the test thread plays the
   * client.
   */
  private static ExecutorService executor;
  private static KeyPair serverKey;
  private static X509Certificate serverCert;
  private static KeyPair clientKey;
  private static X509Certificate clientCert;
  private static SSLContext jdkContext;

  @BeforeAll
  static void createCertificates() throws Exception {
    executor = Executors.newCachedThreadPool();
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    // 2048-bit RSA for both key pairs, drawn from the same generator.
    generator.initialize(2048);
    serverKey = generator.generateKeyPair();
    serverCert = selfSigned(serverKey, "CN=tls.example");
    clientKey = generator.generateKeyPair();
    clientCert = selfSigned(clientKey, "CN=client");
    // Built once with the matching server certificate; it serves as the JDK server and as the JDK
    // client's trust.
    jdkContext = jdkContext(serverCert);
  }

  /** A JDK context that signs with the server key and presents the certificate. */
  private static SSLContext jdkContext(X509Certificate certificate) throws Exception {
    KeyStore keys = KeyStore.getInstance("PKCS12");
    keys.load(null, null);
    // The private key is always the server key while the chain is the given certificate, so
    // passing the client certificate gives a server that signs with a key its certificate does not
    // hold; key and store use empty passwords.
    keys.setKeyEntry("server", serverKey.getPrivate(), new char[0], new X509Certificate[] {certificate});
    KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
    kmf.init(keys, new char[0]);
    KeyStore trust = KeyStore.getInstance("PKCS12");
    trust.load(null, null);
    // The trust store holds only the server certificate, so a JDK client made from this context
    // accepts only that self-signed peer.
    trust.setCertificateEntry("server", serverCert);
    TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
    tmf.init(trust);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
    return context;
  }

  @AfterAll
  static void stop() {
    // shutdownNow interrupts any server thread still blocked in accept or read after a failed
    // test.
    executor.shutdownNow();
  }

  private static X509Certificate selfSigned(KeyPair key, String name) throws Exception {
    X500Name x500 = new X500Name(name);
    // Issuer equals subject and the key signs its own certificate, with serial 1 and validity from
    // one minute (60000 ms) before now to one hour (3600000 ms) after.
    return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(x500,
      BigInteger.ONE, new Date(System.currentTimeMillis() - 60000),
      new Date(System.currentTimeMillis() + 3600000), x500, key.getPublic())
      .build(new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate())));
  }

  private static SessionStore serverStore() throws Exception {
    // A new store on each call, so sessions are resumed only where a test reuses one store.
    return new SessionStore(new ServerCredentials(serverKey.getPrivate(),
      new CertificateHolder(serverCert.getEncoded())));
  }

  private static ServerConfig clientConfig(boolean withCertificate) throws Exception {
    // With a certificate the client can answer a certificate request; null means it has none to
    // send.
    return new ServerConfig(new RandomSource(), withCertificate ? new CredentialSet(
      clientKey.getPrivate(), new CertificateHolder(clientCert.getEncoded())) : null);
  }

  /** Engine client against a JDK server with one suite that echoes one read. */
  private static void engineClientAgainstJdkServer(String protocol, String suite, boolean tls13)
    throws Exception {
    engineClientAgainstJdkServer(jdkContext, protocol, suite, tls13);
  }

  private static void engineClientAgainstJdkServer(SSLContext context, String protocol, String suite,
      boolean tls13) throws Exception {
    // Backlog 1 on loopback: one connection per call.
    SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory()
      .createServerSocket(0, 1, LOOPBACK);
    // Exactly one protocol and one suite are enabled, so the handshake either uses them or fails.
    server.setEnabledProtocols(new String[] {protocol});
    server.setEnabledCipherSuites(new String[] {suite});
    // Echo side: one read of up to 100 bytes is written back, then a further read blocks until the
    // client closes, so the server does not close before the client has read the echo; the server
    // socket is closed in every case.
    Future<?> echo = executor.submit(() -> {
      try (SSLSocket s = (SSLSocket) server.accept()) {
        byte[] buffer = new byte[100];
        int n = s.getInputStream().read(buffer);
        s.getOutputStream().write(buffer, 0, n);
        s.getInputStream().read();
      } finally {
        server.close();
      }
      return null;
    });
    // The engine in its client role; the tls13 flag must match the protocol the server enables.
    TlsContext tls = new TlsContext(new Socket(LOOPBACK, server.getLocalPort()), 3, 3, tls13, false);
    // tls.example is the host name sent to the server and matches the CN of the server
    // certificate.
    tls.connect(clientConfig(false), "tls.example", false);
    tls.write(PING);
    assertArrayEquals(PING, tls.read());
    assertEquals("CN=tls.example", tls.getPeerCertificates()[0].getSubjectName());
    tls.close();
    // Waits for the echo side; an exception there comes back as ExecutionException, and a hang
    // fails after 10 seconds.
    echo.get(10, TimeUnit.SECONDS);
  }

  @Test
  void engineClientAgainstJdkServerTls13() throws Exception {
    engineClientAgainstJdkServer("TLSv1.3", "TLS_AES_256_GCM_SHA384", true);
  }

  @Test
  void engineClientAgainstJdkServerTls12() throws Exception {
    engineClientAgainstJdkServer("TLSv1.2", "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384", false);
  }

  /** The CBC record protection with its MAC and padding. */
  @Test
  void engineClientAgainstJdkServerTls12Cbc() throws Exception {
    engineClientAgainstJdkServer("TLSv1.2", "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", false);
  }

  /** The server signs with a key that its certificate does not hold. */
  @Test
  void engineClientRejectsAServerSignatureThatTheCertificateDoesNotMatch() throws Exception {
    // The JDK server signs with the server key but presents the client certificate, so the
    // engine's check of the signature against the certificate's key fails.
    SSLContext wrongCertificate = jdkContext(clientCert);
    TlsHandshakeException e = assertThrows(TlsHandshakeException.class, () -> engineClientAgainstJdkServer(
      wrongCertificate, "TLSv1.3", "TLS_AES_128_GCM_SHA256", true));
    assertEquals("TLS Certificate verification failed with algorithm=804", e.getMessage());
  }

  @Test
  void engineClientGetsTheAlertOfAJdkServerWithoutCommonSuite() throws Exception {
    // The JDK server enables only an ECDSA suite while its key is RSA; it ends the handshake with
    // a fatal alert, which the engine raises as TlsProtocolException carrying the alert number.
    TlsProtocolException e = assertThrows(TlsProtocolException.class, () -> engineClientAgainstJdkServer(
      "TLSv1.2", "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", false));
    assertEquals("Received fatal TLS alert 40", e.getMessage());
  }

  /** Engine server that echoes one read, for one connection. */
  private static Future<TlsContext> engineServer(ServerSocket server, SessionStore store,
      List<String> names, boolean clientAuth) {
    // Runs on the pool, and accept blocks until a client connects, so the caller may start the
    // client right after this returns.
    return executor.submit(() -> {
      try (Socket s = server.accept()) {
        // Server role; the SNI callback adds each received host name to the list from the pool
        // thread, which is why callers pass a thread-safe list.
        TlsContext tls = new TlsContext(s, 3, 3, true, false);
        tls.accept(new RandomSource(), store, (name, data) -> names.add(name), clientAuth);
        // Echoes the first application data read, then drains until read returns null at the end
        // of the connection.
        tls.write(tls.read());
        while (null != tls.read()) {
        }
        // The socket is closed once this returns, so callers use the context only for its
        // negotiated state, such as peer certificates and version.
        return tls;
      }
    });
  }

  private static SSLSocket jdkClient(int port, String protocol) throws Exception {
    SSLSocket client = (SSLSocket) jdkContext.getSocketFactory().createSocket(LOOPBACK, port);
    SSLParameters parameters = client.getSSLParameters();
    // SNI name that the engine server reports to its callback.
    parameters.setServerNames(List.of(new SNIHostName("tls.example")));
    parameters.setProtocols(new String[] {protocol});
    client.setSSLParameters(parameters);
    return client;
  }

  private static void jdkClientAgainstEngineServer(String protocol) throws Exception {
    List<String> names = new CopyOnWriteArrayList<>();
    try (ServerSocket server = new ServerSocket(0, 1, LOOPBACK)) {
      Future<TlsContext> done = engineServer(server, serverStore(), names, false);
      try (SSLSocket client = jdkClient(server.getLocalPort(), protocol)) {
        client.getOutputStream().write(PING);
        // readNBytes waits for all five bytes, even if they arrive in pieces.
        byte[] answer = client.getInputStream().readNBytes(PING.length);
        assertArrayEquals(PING, answer);
        // The JDK's view of the negotiated version must be the one requested.
        assertEquals(protocol, client.getSession().getProtocol());
      }
      // Closing the client above ends the engine server's drain loop, which lets its future
      // complete.
      done.get(10, TimeUnit.SECONDS);
      // Exactly one SNI name for the one connection.
      assertEquals(List.of("tls.example"), names);
    }
  }

  @Test
  void jdkClientAgainstEngineServerTls13() throws Exception {
    jdkClientAgainstEngineServer("TLSv1.3");
  }

  @Test
  void jdkClientAgainstEngineServerTls12() throws Exception {
    jdkClientAgainstEngineServer("TLSv1.2");
  }

  /** TLS 1.3 ticket resumption: the JDK keeps a resumed session's creation time. */
  @Test
  void jdkClientResumesWithEngineServerTicket() throws Exception {
    // One store for both connections, so the second can resume with the ticket from the first.
    SessionStore store = serverStore();
    long[] created = new long[2];
    try (ServerSocket server = new ServerSocket(0, 1, LOOPBACK)) {
      for (int i = 0; i < 2; i++) {
        Future<TlsContext> done = engineServer(server, store, new CopyOnWriteArrayList<>(), false);
        try (SSLSocket client = jdkClient(server.getLocalPort(), "TLSv1.3")) {
          client.getOutputStream().write(PING);
          client.getInputStream().readNBytes(PING.length);
          // A resumed JDK session keeps the creation time of the first, so equal times show that
          // the second connection resumed.
          created[i] = client.getSession().getCreationTime();
        }
        done.get(10, TimeUnit.SECONDS);
      }
    }
    assertEquals(created[0], created[1]);
  }

  /**
   * Engine client against engine server with client authentication; connections after the first
   * resume the session.
   * @return the session ids
   */
  private static byte[][] engineAgainstEngine(boolean tls13, int connections) throws Exception {
    // Server store and client config are shared by all connections, which lets later connections
    // resume.
    SessionStore store = serverStore();
    ServerConfig config = clientConfig(true);
    byte[][] ids = new byte[connections][];
    try (ServerSocket server = new ServerSocket(0, 1, LOOPBACK)) {
      for (int i = 0; i < connections; i++) {
        // Client authentication is requested, and the client config carries the client
        // certificate.
        Future<TlsContext> done = engineServer(server, store, new CopyOnWriteArrayList<>(), true);
        TlsContext tls = new TlsContext(new Socket(LOOPBACK, server.getLocalPort()), 3, 3, tls13, false);
        tls.connect(config, "tls.example", true);
        tls.write(PING);
        assertArrayEquals(PING, tls.read());
        tls.close();
        TlsContext serverSide = done.get(10, TimeUnit.SECONDS);
        // The server's version follows the client's tls13 flag, and each side sees the other's
        // certificate.
        assertEquals(tls13, serverSide.isTls13());
        assertEquals("CN=client", serverSide.getPeerCertificates()[0].getSubjectName());
        assertEquals("CN=tls.example", tls.getPeerCertificates()[0].getSubjectName());
        // Session id of each connection, compared by the callers.
        ids[i] = tls.getSessionId();
      }
    }
    return ids;
  }

  @Test
  void engineAgainstEngineTls12ResumesBySessionId() throws Exception {
    byte[][] ids = engineAgainstEngine(false, 2);
    // Equal ids for the two TLS 1.2 connections mean the second resumed the first session by its
    // id.
    assertArrayEquals(ids[0], ids[1]);
  }

  @Test
  void engineAgainstEngineTls13() throws Exception {
    // One connection only, so no resumption is compared here.
    engineAgainstEngine(true, 1);
  }

  @Test
  void jdkClientOfferingOnlySuitesTheServerLacksGetsInsufficientSecurity() throws Exception {
    try (ServerSocket server = new ServerSocket(0, 1, LOOPBACK)) {
      Future<TlsContext> done = engineServer(server, serverStore(), new CopyOnWriteArrayList<>(), false);
      try (SSLSocket client = jdkClient(server.getLocalPort(), "TLSv1.3")) {
        // The only suite the JDK client offers is one the engine server does not support.
        client.setEnabledCipherSuites(new String[] {"TLS_CHACHA20_POLY1305_SHA256"});
        SSLHandshakeException e = assertThrows(SSLHandshakeException.class, client::startHandshake);
        // The JDK client receives the engine's insufficient_security alert.
        assertTrue(e.getMessage().contains("insufficient_security"), e.getMessage());
      }
      // The server side fails too, and the Future wraps its TlsHandshakeException as the cause.
      ExecutionException e = assertThrows(ExecutionException.class, () -> done.get(10, TimeUnit.SECONDS));
      assertTrue(e.getCause() instanceof TlsHandshakeException);
    }
  }
}
