package welroren.secsignerext;

import java.sql.SQLException;

/**
 * Hands out connections of one database alias from its pool.
 */
public class ConnectionSource {

  private final String alias;
  private final ConnectionContext context;

  public ConnectionSource(String alias, ConnectionContext context) {
    this.alias = alias;
    this.context = context;
  }

  public PooledConnection getConnection() throws SQLException {
    return SecConnectionManager.getInstance().getConnection("jdbc:welroren:pool:" + alias, context);
  }
}
