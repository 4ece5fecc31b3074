package welroren.secsignerext;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Starts the server: reads the settings file named on the command line (default: the bundled
 * secsigner.properties), opens the database pool, creates the schema on an empty database, starts
 * the background threads and the web server.
 */
public final class ServerMain {

  private ServerMain() {
  }

  public static void main(String[] args) throws Exception {
    PoolSettings settings;
    try (InputStream in = args.length > 0 ? new FileInputStream(args[0])
        : ServerMain.class.getResourceAsStream("/secsigner.properties")) {
      settings = PoolSettings.load(in);
    }
    start(settings).join();
  }

  /** Starts the server with the settings and returns its running accept thread. */
  public static HttpServer start(PoolSettings settings) throws SQLException, IOException, WorkflowException {
    RequestContext ctx = RequestContext.init(settings);
    ctx.openDatabase();
    createSchema(ctx);
    DownloadIpLimiter downloadIpLimiter = new DownloadIpLimiter(settings);
    downloadIpLimiter.setDaemon(true);
    downloadIpLimiter.start();
    EmailValidationTicketManager ticketManager = new EmailValidationTicketManager(ctx, new PinGenerator());
    ticketManager.setDaemon(true);
    ticketManager.start();
    ctx.setEmailValidationTicketManager(ticketManager);
    if (settings.getForwardingUrl() != null) {
      RequestForwarder.startForwarder(ctx);
    }
    HttpServer server = new HttpServer(false);
    server.start();
    return server;
  }

  /** Runs schema.sql when the database has no table SecPKIDBVersion yet. */
  static void createSchema(RequestContext ctx) throws SQLException, IOException {
    Connection con = ctx.openConnection();
    try (Statement stmt = con.createStatement()) {
      try {
        stmt.executeQuery("SELECT COUNT(*) FROM SecPKIDBVersion").close();
        return;
      } catch (SQLException e) {
        con.rollback();
        Log.info("Creating the database schema.");
      }
      String schema;
      try (InputStream in = ServerMain.class.getResourceAsStream("/schema.sql")) {
        schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
      for (String sql : schema.replaceAll("(?m)^--.*$", "").split(";")) {
        if (!sql.isBlank()) {
          stmt.execute(sql.trim());
        }
      }
      con.commit();
    } finally {
      ctx.closeConnection(con);
    }
  }
}
