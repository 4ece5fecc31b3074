package welroren.secsignerext;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.ConnectionPoolDataSource;

import welroren.common.PropertyUtil;

/**
 * How the connections of one database alias are made and set up: driver properties, session
 * settings and the check that a pooled connection still reaches the database.
 */
public class ConnectionContext {

  private final PoolSettings settings;
  private final String alias;

  public ConnectionContext(PoolSettings settings, String alias) {
    this.settings = settings;
    this.alias = alias;
  }

  public String getDatabaseId() {
    return alias;
  }

  public String getDescription() {
    return " (database ID \"" + alias + "\", URL " + settings.getUrl(alias) + ")";
  }

  /** True when the database accepts connections without a user name (embedded Derby). */
  public boolean hasUser() {
    return "derby".equalsIgnoreCase(settings.getDbType(alias).trim());
  }

  /** True when the database accepts connections without a password (embedded Derby). */
  public boolean hasPassword() {
    return hasUser();
  }

  /**
   * The JDBC 2.0 data source of the alias; null, so that connections are made through the driver.
   */
  public ConnectionPoolDataSource createDataSource() {
    return null;
  }

  /** Adds the driver properties "db.&lt;alias&gt;.property.&lt;name&gt;" of the settings. */
  public void applyProperties(PoolSettings theSettings, String theAlias, PropertyUtil properties) {
    String prefix = "db." + theAlias + ".property.";
    for (String name : theSettings.getProperties().stringPropertyNames()) {
      if (name.startsWith(prefix)) {
        properties.setProperty(name.substring(prefix.length()), theSettings.getProperties().getProperty(name));
      }
    }
  }

  /** Sets the transaction mode of a new connection. */
  public void initConnection(Connection connection) throws SQLException {
    connection.setAutoCommit(settings.isAutoCommit(alias));
  }

  /** Sets the isolation level of a new connection. */
  public void applyOptions(Connection connection) throws SQLException {
    connection.setTransactionIsolation(settings.getIsolationLevel(alias));
  }

  /** Sets the schema "db.&lt;alias&gt;.schema" on a new connection, when one is set. */
  public void applySettings(Connection connection) throws SQLException {
    String schema = settings.getProperties().getString("db." + alias + ".schema", null);
    if (schema != null) {
      connection.setSchema(schema);
    }
  }

  /** True when "db.&lt;alias&gt;.skipVersionCheck" turns off the check of reused connections. */
  public boolean isVersionCheckSkipped() {
    return settings.getProperties().getBoolean("db." + alias + ".skipVersionCheck", false);
  }

  /** Reads the version table through the statement and closes it; throws when that fails. */
  public void checkVersionTable(Statement statement, String table) throws SQLException {
    try (Statement stmt = statement; ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM " + table)) {
      rs.next();
    }
  }
}
