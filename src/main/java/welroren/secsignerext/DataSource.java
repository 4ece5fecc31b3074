package welroren.secsignerext;

import java.sql.Connection;

/**
 * The server's database pool under the names the PKI API and mobile handlers use.
 */
public class DataSource extends RequestContext.DbPool {

  DataSource(RequestContext ctx) {
    ctx.super();
  }

  /** Commits the connection's work and gives it back; null is ignored. */
  public void releaseConnection(Connection connection) {
    release(connection);
  }
}
