/*
 * Copies the standard error stream into an in-memory buffer so tests can wait for the server to
 * log a given line after they send it raw HTTP requests over a socket. start must run first: it
 * starts the shared test server and replaces System.err with a stream that writes each byte to
 * both the old stream and the buffer, and stop puts the old stream back. The buffer is never
 * cleared, so await also finds text that an earlier test logged.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The running server, whose log (the standard error stream) is read: without a licence the OpenID
 * Connect provider and mobile auth refuse, answering nothing and logging why; the SMS delivery
 * callback logs the fields of the provider's report.
 */
class ServerLogTest {

  static final ByteArrayOutputStream log = new ByteArrayOutputStream();
  static PrintStream stderr;

  @BeforeAll
  static void start() throws Exception {
    TestServer.start();
    stderr = System.err;
    // Both write methods are overridden so that bulk writes reach both streams in one call instead
    // of byte by byte.
    System.setErr(new PrintStream(new OutputStream() {
      @Override
      public void write(int b) {
        stderr.write(b);
        log.write(b);
      }

      @Override
      public void write(byte[] b, int off, int len) {
        stderr.write(b, off, len);
        log.write(b, off, len);
      }
    }, true, StandardCharsets.UTF_8));
  }

  @AfterAll
  static void stop() {
    System.setErr(stderr);
  }

  static void await(String text) throws InterruptedException {
    // Polls every 50 ms for up to 30 seconds; on timeout the failure message carries the whole log
    // captured so far.
    for (long end = System.currentTimeMillis() + 30000; !log.toString(StandardCharsets.UTF_8).contains(text);
        Thread.sleep(50)) {
      assertTrue(System.currentTimeMillis() < end, "Not logged: " + text + "\n" + log.toString(StandardCharsets.UTF_8));
    }
  }

  /** Whether the server answers the request (within a second). */
  static boolean answers(String method, String path, String type, String body) throws IOException {
    try (Socket socket = new Socket("127.0.0.1", TestServer.port)) {
      // A read that blocks longer than a second raises SocketTimeoutException and counts as no
      // answer; a connection closed without data reads -1 and also gives false.
      socket.setSoTimeout(1000);
      // Content-Length uses the string length, which is right here only because every body sent is
      // ASCII.
      socket.getOutputStream().write((method + " " + path + " HTTP/1.1\r\nHost: localhost\r\nContent-Type: " + type
          + "\r\nContent-Length: " + body.length() + "\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
      return socket.getInputStream().read() >= 0;
    } catch (SocketTimeoutException e) {
      return false;
    }
  }

  /** The licence is read once per context: a context on the server's settings reads it here. */
  @Test
  void oidcProviderRefusesWithoutLicence() throws Exception {
    assertFalse(answers("GET", "/oidc/1/.well-known/openid-configuration", "text/plain", ""));
    await("The ability to provide a OIDC IdP is not enabled in the license file.");
    new RequestContext(RequestContext.getInstance().getSettings()).getLicence();
    await("No licence file is set (license.file): the licensed options are off.");
  }

  @Test
  void mobileAuthRefusesWithoutLicence() throws Exception {
    assertFalse(answers("POST", "/mobileauth", "application/gzip;secsignmobile=v1", "0"));
    await("The mobile authentication is not enabled in the license file.");
  }

  @Test
  void smsDeliveryReportIsLogged() throws Exception {
    // The answer is ignored: only the logged line is checked.
    answers("POST", "/websms/callback", "application/json", "{\"senderAddress\": \"4367612345\","
        + " \"deliveryReportMessageStatus\": \"delivered\", \"sentOn\": \"2024-05-02T10:00:00\","
        + " \"deliveredOn\": \"2024-05-02T10:00:03\", \"clientMessageId\": \"m-17\"}");
    await("Received notification from websms.at. The SMS to '4367612345' sent on '2024-05-02T10:00:00' has been"
        + " delivered on '2024-05-02T10:00:03' with status 'delivered' and client message ID 'm-17'.");
    // This report has no deliveredOn, so the callback logs the missing field followed by the JSON
    // it received, of which only the opening brace is matched.
    answers("POST", "/websms/callback", "application/json", "{\"senderAddress\": \"4367600000\","
        + " \"deliveryReportMessageStatus\": \"failed\", \"sentOn\": \"2024-05-02T11:00:00\"}");
    await("The websms.at notification callback does not contain deliveredOn : {");
  }
}
