/*
 * Tests the outbound client in three settings. Against the test server's index page it sends GET,
 * a conditional GET and POST. It times out against a socket that accepts but never answers. It
 * connects over TLS to a local HttpsServer holding a freshly generated self-signed EC certificate.
 * Without a validator the handshake fails; a validator passed as the last constructor argument
 * receives the chain and server name in place of that check, and the response then exposes the
 * certificates.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * The outbound HTTP(S) client against the running server, a silent server and an HTTPS server
 * with a self-signed certificate.
 */
class HttpUrlConnectionClientTest {

  @Test
  void getAndPostWithHeadersAndBody() throws Exception {
    TestServer.start();
    String url = "http://localhost:" + TestServer.port + "/index.html";
    HttpUrlConnectionClient get = new HttpUrlConnectionClient(url, 5000, null, null, null, null);
    HttpResponse page = get.getResponse(false);
    // getHeaderFields(null) returns the status line as its first value.
    assertTrue(get.getHeaderFields(null)[0].contains(" 200"));
    assertTrue(new String(page.getContent(), StandardCharsets.UTF_8).contains("<html"));
    assertEquals("text/html; charset=UTF-8", page.getMimeType());
    assertEquals("UTF-8", page.getCharset());
    // This ETag is sent back below as If-None-Match to get a 304.
    String eTag = get.getHeaderFields("ETag")[0];

    // The request header is sent: the server answers 'not modified' to the known ETag.
    HttpUrlConnectionClient cached = new HttpUrlConnectionClient(url, 5000, Map.of("If-None-Match", eTag), null, null, null);
    // A 304 carries no body, so the content is empty.
    assertEquals(0, cached.getResponse(false).getContent().length);
    assertTrue(cached.getHeaderFields(null)[0].contains(" 304"));

    // The longer constructor adds method, body and content type; writeRequestBody is called before
    // getResponse so the body goes out first.
    HttpUrlConnectionClient post = new HttpUrlConnectionClient(url, "POST", 5000, Map.of("Accept", "text/html"),
        "a=1".getBytes(StandardCharsets.UTF_8), "application/x-www-form-urlencoded", null, null);
    post.writeRequestBody();
    HttpResponse posted = post.getResponse(false);
    // The server answers the POST to the static page with the same page and type as the GET.
    assertArrayEquals(page.getContent(), posted.getContent());
    assertEquals(page.getMimeType(), posted.getMimeType());
  }

  @Test
  void silentServerTimesOut() throws Exception {
    // Port 0 picks a free port; the socket never answers, so only the 300 ms timeout ends the
    // read, and SocketTimeoutException is an InterruptedIOException.
    try (ServerSocket silent = new ServerSocket(0)) {
      HttpUrlConnectionClient client = new HttpUrlConnectionClient("http://localhost:" + silent.getLocalPort() + "/",
          300, null, null, null, null);
      assertThrows(InterruptedIOException.class, () -> client.getResponse(false));
    }
  }

  @Test
  void httpsServerCertificateIsLeftToTheValidator() throws Exception {
    // A 256-bit EC key and a certificate valid from one minute ago for one hour, self-signed since
    // issuer and subject are the same, with localhost as DNS name so the host name matches.
    KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
    generator.initialize(256);
    KeyPair keys = generator.generateKeyPair();
    X500Name name = new X500Name("CN=localhost");
    X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
        BigInteger.ONE, new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 3600000),
        name, keys.getPublic())
        .addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.dNSName, "localhost")))
        .build(new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate())));
    // An empty in-memory PKCS12 store (load with null) holds key and certificate for the key
    // manager; the null trust managers and random source leave the JDK defaults.
    KeyStore store = KeyStore.getInstance("PKCS12");
    store.load(null, null);
    store.setKeyEntry("server", keys.getPrivate(), "pw".toCharArray(), new X509Certificate[] {cert});
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(store, "pw".toCharArray());
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(kmf.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    // Every path answers with 6 bytes, exactly the length of "secure".
    server.createContext("/", exchange -> {
      exchange.sendResponseHeaders(200, 6);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write("secure".getBytes(StandardCharsets.US_ASCII));
      }
    });
    server.start();
    try {
      String url = "https://localhost:" + server.getAddress().getPort() + "/";
      // No validator: the default one does the JDK's trust check, which refuses a self-signed certificate.
      SSLHandshakeException refused = assertThrows(SSLHandshakeException.class,
          () -> new HttpUrlConnectionClient(url, 5000, null, null, null, null).getResponse(false));
      assertTrue(refused.getMessage().contains("not acceptable"), refused.getMessage());

      // A one-element array lets the lambda record the server name it was called with.
      String[] checkedHost = new String[1];
      HttpResponse answer = new HttpUrlConnectionClient(url, 5000, null, null, null,
          (chain, serverName) -> checkedHost[0] = serverName).getResponse(false);
      assertEquals("secure", new String(answer.getContent(), StandardCharsets.US_ASCII));
      assertEquals("localhost", checkedHost[0]);
      // The certificates exposed on the response start with the server's own certificate.
      assertEquals(cert, answer.getCertificates()[0].getX509Certificate());
    } finally {
      // stop(0) shuts the server down without waiting for open exchanges.
      server.stop(0);
    }
  }
}
