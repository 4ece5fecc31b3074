package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.sql.Connection;
import java.sql.Statement;

import welroren.common.PropertyUtil;

/**
 * The one server of the tests, started as ServerMain starts it on an in-memory database, with the
 * users "alice" (all rights), "bob" (no rights) and "locked" (locked account), password "pw".
 */
public final class TestServer {

  public static int port;
  public static HttpServer server;
  /** The settings the server started with; tests may add their own before {@link #start()}. */
  public static final PropertyUtil properties = new PropertyUtil();
  static final HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();

  private TestServer() {
  }

  public static int freePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  /** Starts the server once; later calls return the running one. */
  public static synchronized HttpServer start() throws Exception {
    if (server == null) {
      properties.setProperty("server.port", String.valueOf(freePort()));
      properties.setProperty("db.secpkidb.type", "derby");
      properties.setProperty("db.secpkidb.url", "jdbc:derby:memory:testdb;create=true");
      properties.setProperty("metrics.http.username", "monitor");
      properties.setProperty("metrics.http.password", "secret");
      PoolSettings settings = new PoolSettings(properties);
      port = settings.getPort();
      server = ServerMain.start(settings);
      addUser(1, "alice", 1, "*");
      addUser(2, "locked", 3);
      addUser(3, "bob", 1);
    }
    return server;
  }

  /** Adds a dashboard user with the password "pw" and the rights. */
  public static void addUser(long id, String name, int status, String... rights) throws Exception {
    Connection con = RequestContext.getInstance().openConnection();
    try (Statement st = con.createStatement()) {
      st.executeUpdate("INSERT INTO UserAccount (Id, OrgId, UserName, PasswordSalt, PasswordHash, StatusId) VALUES ("
          + id + ", 1, '" + name + "', 'salt', '" + DashboardLogin.hashPassword("salt", "pw") + "', " + status + ")");
      for (String right : rights) {
        st.executeUpdate("INSERT INTO UserPermission (UserId, Permission) VALUES (" + id + ", '" + right + "')");
      }
    } finally {
      RequestContext.getInstance().closeConnection(con);
    }
  }

  /** Logs the user in (password "pw") and returns the Cookie header value of the session. */
  public static String login(String user) throws Exception {
    java.net.http.HttpResponse<String> r = client.send(java.net.http.HttpRequest
        .newBuilder(URI.create("http://localhost:" + port + "/rest/login/v1/DashboardLogin"))
        .header("Content-Type", "application/x-www-form-urlencoded")
        .POST(BodyPublishers.ofString("username=" + user + "&password=pw")).build(), BodyHandlers.ofString());
    assertEquals(200, r.statusCode(), r.body());
    return r.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
  }
}
