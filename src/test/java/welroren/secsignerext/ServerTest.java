/*
 * Starts the shared test server once and checks it over real HTTP: static files and their
 * revalidation, refused paths, redirects of old login URLs, REST session and method rules,
 * protected metrics, and login with logout. It also checks the database connection pool directly,
 * and starts a second HttpServer with a low connection limit and a short header timeout to watch
 * it drop sockets. Requests go through one HttpClient that never follows redirects, and session
 * cookies from login are sent back as Cookie headers.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welroren.common.PropertyUtil;

/**
 * The server started as ServerMain starts it, on an in-memory database, tried over HTTP.
 */
class ServerTest {

  static int port;
  static HttpServer server;
  /**
   * Redirects are not followed so the tests can read the 301 status and its Location header
   * themselves.
   */
  static final HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();

  @BeforeAll
  static void start() throws Exception {
    server = TestServer.start();
    port = TestServer.port;
  }

  static String login(String user) throws Exception {
    return TestServer.login(user);
  }

  static int freePort() throws IOException {
    return TestServer.freePort();
  }

  static java.net.http.HttpResponse<String> get(String path, String... headers) throws Exception {
    // headers is called only when name, value pairs are given, because the builder refuses an
    // empty list.
    java.net.http.HttpRequest.Builder b = java.net.http.HttpRequest.newBuilder(URI.create("http://localhost:" + port + path));
    if (headers.length > 0) {
      b.headers(headers);
    }
    return client.send(b.build(), BodyHandlers.ofString());
  }

  static java.net.http.HttpResponse<String> send(String method, String path, String form, String... headers)
      throws Exception {
    // A null form sends no body, and the form Content-Type is set for every method, DELETE
    // included.
    java.net.http.HttpRequest.Builder b = java.net.http.HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
        .method(method, form == null ? BodyPublishers.noBody() : BodyPublishers.ofString(form))
        .header("Content-Type", "application/x-www-form-urlencoded");
    if (headers.length > 0) {
      b.headers(headers);
    }
    return client.send(b.build(), BodyHandlers.ofString());
  }

  @Test
  void serverListensOnTheConfiguredPort() throws Exception {
    assertTrue(server.isAlive());
    assertEquals(200, get("/").statusCode());
  }

  @Test
  void staticFileWithEtagAndNotModified() throws Exception {
    java.net.http.HttpResponse<String> r = get("/index.html");
    assertEquals(200, r.statusCode());
    assertTrue(r.body().contains("The server is running."));
    String etag = r.headers().firstValue("ETag").orElseThrow();
    // Sending the ETag back as If-None-Match makes the server answer 304 with an empty body.
    java.net.http.HttpResponse<String> again = get("/index.html", "If-None-Match", etag);
    assertEquals(304, again.statusCode());
    assertEquals("", again.body());

    java.net.http.HttpResponse<String> missing = get("/missing.css");
    assertEquals(404, missing.statusCode());
    // The 404 page is HTML whose heading carries the status text.
    assertTrue(missing.body().contains("<H1>Not Found HTTP/1.1 404</H1>"));
  }

  @Test
  void scriptsAndDirectoriesAreForbidden() throws Exception {
    // A shell script and a directory path are both refused with 403 instead of being served or
    // listed.
    assertEquals(403, get("/run.sh").statusCode());
    assertEquals(403, get("/www/").statusCode());
  }

  @Test
  void oldDashboardLoginIsRedirected() throws Exception {
    java.net.http.HttpResponse<String> r = get("/rest/v1/DashboardLogin");
    // The old path is moved permanently under /rest/login/v1; the logout path below follows the
    // same rule.
    assertEquals(301, r.statusCode());
    assertEquals("/rest/login/v1/DashboardLogin", r.headers().firstValue("Location").orElseThrow());
    assertEquals("/rest/login/v1/DashboardLogout", get("/rest/v1/DashboardLogout").headers().firstValue("Location").orElseThrow());
  }

  @Test
  void unknownRestPathIsNotFound() throws Exception {
    java.net.http.HttpResponse<String> r = get("/rest/v1/NoSuchThing");
    assertEquals(404, r.statusCode());
    // Without a session the 404 body only names the path, and the apostrophe in the session
    // message arrives HTML-escaped as &#39;.
    assertTrue(r.body().contains("rest/v1/NoSuchThing"), r.body());
    // with a REST session the error names the URL as not valid
    java.net.http.HttpResponse<String> withSession = get("/rest/v1/NoSuchThing", "Cookie", login("alice"));
    assertEquals(404, withSession.statusCode());
    assertTrue(withSession.body().contains("rest/v1/NoSuchThing&#39; is not valid."), withSession.body());
  }

  @Test
  void readOnlyResourceAnswersReadsAndRefusesChanges() throws Exception {
    String cookie = login("alice");
    // GET on this resource answers an empty JSON object, while DELETE and POST are refused with
    // 405 and a JSON body that holds the code.
    java.net.http.HttpResponse<String> r = get("/rest/v1/UnsupportedRestRequest", "Cookie", cookie);
    assertEquals(200, r.statusCode());
    assertEquals("{}", r.body());
    java.net.http.HttpResponse<String> delete = send("DELETE", "/rest/v1/UnsupportedRestRequest", null, "Cookie", cookie);
    assertEquals(405, delete.statusCode());
    assertTrue(delete.body().contains("\"code\":405"));
    assertEquals(405, send("POST", "/rest/v1/UnsupportedRestRequest", "a=1", "Cookie", cookie).statusCode());
  }

  @Test
  void restResourceChecksSessionAndAccountStatus() throws Exception {
    // No cookie gives 401, while a valid session of a locked account gives 403.
    assertEquals(401, get("/rest/v1/UnsupportedRestRequest").statusCode());
    assertEquals(403, get("/rest/v1/UnsupportedRestRequest", "Cookie", login("locked")).statusCode());
  }

  @Test
  void metricsNeedTheConfiguredCredentials() throws Exception {
    String auth = "Basic " + Base64.getEncoder().encodeToString("monitor:secret".getBytes());
    // With the right Basic credentials the body lists request duration counts per method and ends
    // with the # EOF line.
    java.net.http.HttpResponse<String> r = get("/metrics", "Authorization", auth);
    assertEquals(200, r.statusCode());
    assertTrue(r.body().contains("http_request_duration_milliseconds_count{method=\"GET\"}"));
    assertTrue(r.body().endsWith("# EOF\n"));
    String wrong = "Basic " + Base64.getEncoder().encodeToString("monitor:wrong".getBytes());
    // the code refuses by dropping the connection without an answer
    assertThrows(IOException.class, () -> get("/metrics", "Authorization", wrong));
  }

  @Test
  void loginSessionAndLogout() throws Exception {
    String cookie = login("alice");
    assertTrue(cookie.startsWith(ServiceFactory.COOKIE_NAME + "="));
    // The part of the cookie after '=' is the session key that the context looks up.
    ServiceFactory session = RequestContext.getInstance().findSession(cookie.substring(cookie.indexOf('=') + 1));
    assertEquals("alice", session.getUserName());
    assertTrue(session.hasPermission("welroren.secsignid.rest.v1.EMailPattern.getEMailTemplateList"));
    assertEquals(200, get("/rest/v1/UnsupportedRestRequest", "Cookie", cookie).statusCode());

    // A wrong password gives 401, and a missing password gives 400.
    assertEquals(401, send("POST", "/rest/login/v1/DashboardLogin", "username=alice&password=nope").statusCode());
    assertEquals(400, send("POST", "/rest/login/v1/DashboardLogin", "username=alice").statusCode());

    java.net.http.HttpResponse<String> out = get("/rest/login/v1/DashboardLogout", "Cookie", cookie);
    assertEquals(200, out.statusCode());
    // Logout tells the browser to drop the cookie with Max-Age=0 and also ends the session on the
    // server, so the old cookie then gets 401.
    assertTrue(out.headers().firstValue("Set-Cookie").orElseThrow().contains("Max-Age=0"));
    assertEquals(401, get("/rest/v1/UnsupportedRestRequest", "Cookie", cookie).statusCode());
  }

  @Test
  void poolHandsOutWorkingConnectionsAndReusesThem() throws Exception {
    ConnectionContext context = new ConnectionContext(RequestContext.getInstance().getSettings(), "secpkidb");
    // The pool name comes after the jdbc:welroren:pool: prefix of the URL, here matching the
    // context's secpkidb.
    PooledConnection first = SecConnectionManager.getInstance().getConnection("jdbc:welroren:pool:secpkidb", context);
    try (Statement st = first.createStatement(); ResultSet rs = st.executeQuery("SELECT Version FROM SecPKIDBVersion")) {
      assertTrue(rs.next());
      assertEquals("1.0", rs.getString(1));
    }
    // release gives the connection back to the pool; it is needed before the next request for the
    // reuse check below to hold.
    first.release();
    // the released connection is handed out again: the pool creates no new one
    SecConnectionPool pool = SecConnectionManager.getInstance().getPool("secpkidb");
    // The count is taken after the release, so an unchanged count after the second getConnection
    // shows that no new connection was made.
    int created = pool.getActiveCount();
    PooledConnection second = SecConnectionManager.getInstance().getConnection("jdbc:welroren:pool:secpkidb", context);
    assertEquals(created, pool.getActiveCount());
    second.release();
    // A pool URL with an empty name after the prefix is refused with SQLException.
    assertThrows(java.sql.SQLException.class,
        () -> SecConnectionManager.getInstance().getConnection("jdbc:welroren:pool:", context));
  }

  @Test
  void connectionLimitAndConnectionMonitor() throws Exception {
    int limitPort = freePort();
    // a server of two connections whose request headers must arrive within two seconds
    HttpServer limited = new HttpServer(false, true) {
      @Override
      protected int getPort(PoolSettings config) {
        return limitPort;
      }

      @Override
      protected int getMaxConnections(PoolSettings config) {
        return 2;
      }

      @Override
      protected int getReadHeaderTimeout(PoolSettings config) {
        return 2000;
      }
    };
    limited.start();
    Socket[] idle = new Socket[3];
    for (int i = 0; i < idle.length; i++) {
      idle[i] = new Socket("localhost", limitPort);
      // Each socket waits up to 15 seconds on reads, well beyond the 2-second header timeout, so
      // the server's close is seen before the read gives up.
      idle[i].setSoTimeout(15000);
      Thread.sleep(50);
    }
    // the code refuses only when more than the maximum are open: the fourth is dropped
    try (Socket refused = new Socket("localhost", limitPort)) {
      refused.setSoTimeout(5000);
      // A read of -1 means the server closed the connection without sending anything.
      assertEquals(-1, refused.getInputStream().read());
    }
    // the monitor closes the connections that sent no header within the timeout
    for (Socket socket : idle) {
      assertEquals(-1, socket.getInputStream().read());
      socket.close();
    }
    // The pause leaves the server time to register the closes before a new connection is tried.
    Thread.sleep(200);
    // the closed connections have been purged: a new one is served
    try (Socket socket = new Socket("localhost", limitPort)) {
      socket.setSoTimeout(5000);
      OutputStream out = socket.getOutputStream();
      out.write("GET /index.html HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
      out.flush();
      InputStream in = socket.getInputStream();
      // Reads exactly 12 bytes, the length of the status text compared below.
      String status = new String(in.readNBytes(12), StandardCharsets.ISO_8859_1);
      assertEquals("HTTP/1.1 200", status);
    }
  }
}
