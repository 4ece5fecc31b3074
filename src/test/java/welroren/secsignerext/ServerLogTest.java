package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server started as a program (ServerMain in a JVM of its own, whose log is read): without a
 * licence the OpenID Connect provider and mobile auth refuse, answering nothing and logging why;
 * the SMS delivery callback logs the fields of the provider's report.
 */
class ServerLogTest {

  static Process server;
  static final List<String> log = new CopyOnWriteArrayList<>();
  static int port;

  @BeforeAll
  static void start(@TempDir Path dir) throws Exception {
    port = TestServer.freePort();
    Path settings = dir.resolve("server.properties");
    Files.writeString(settings, "server.port=" + port + "\ndb.secpkidb.type=derby\n"
        + "db.secpkidb.url=jdbc:derby:memory:logtest;create=true\n");
    server = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"), "-cp",
        System.getProperty("java.class.path"), ServerMain.class.getName(), settings.toString())
        .redirectErrorStream(true).start();
    Thread reader = new Thread(() -> {
      try (BufferedReader in = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8))) {
        for (String line = in.readLine(); line != null; line = in.readLine()) {
          log.add(line);
        }
      } catch (IOException e) {
        log.add(e.toString());
      }
    });
    reader.setDaemon(true);
    reader.start();
    await("started successfully");
  }

  @AfterAll
  static void stop() {
    server.destroy();
  }

  static void await(String text) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 30000; log.stream().noneMatch(l -> l.contains(text)); Thread.sleep(50)) {
      assertTrue(System.currentTimeMillis() < end && server.isAlive(), "Not logged: " + text + "\n" + String.join("\n", log));
    }
  }

  /** Whether the server answers the request (within a second). */
  static boolean answers(String method, String path, String type, String body) throws IOException {
    try (Socket socket = new Socket("127.0.0.1", port)) {
      socket.setSoTimeout(1000);
      socket.getOutputStream().write((method + " " + path + " HTTP/1.1\r\nHost: localhost\r\nContent-Type: " + type
          + "\r\nContent-Length: " + body.length() + "\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
      return socket.getInputStream().read() >= 0;
    } catch (SocketTimeoutException e) {
      return false;
    }
  }

  @Test
  void oidcProviderRefusesWithoutLicence() throws Exception {
    assertFalse(answers("GET", "/oidc/1/.well-known/openid-configuration", "text/plain", ""));
    await("No licence file is set (license.file): the licensed options are off.");
    await("The ability to provide a OIDC IdP is not enabled in the license file.");
  }

  @Test
  void mobileAuthRefusesWithoutLicence() throws Exception {
    assertFalse(answers("POST", "/mobileauth", "application/gzip;secsignmobile=v1", "0"));
    await("The mobile authentication is not enabled in the license file.");
  }

  @Test
  void smsDeliveryReportIsLogged() throws Exception {
    answers("POST", "/websms/callback", "application/json", "{\"senderAddress\": \"4367612345\","
        + " \"deliveryReportMessageStatus\": \"delivered\", \"sentOn\": \"2024-05-02T10:00:00\","
        + " \"deliveredOn\": \"2024-05-02T10:00:03\", \"clientMessageId\": \"m-17\"}");
    await("Received notification from websms.at. The SMS to '4367612345' sent on '2024-05-02T10:00:00' has been"
        + " delivered on '2024-05-02T10:00:03' with status 'delivered' and client message ID 'm-17'.");
    answers("POST", "/websms/callback", "application/json", "{\"senderAddress\": \"4367600000\","
        + " \"deliveryReportMessageStatus\": \"failed\", \"sentOn\": \"2024-05-02T11:00:00\"}");
    await("The websms.at notification callback does not contain deliveredOn : {");
  }
}
