/*
 * Wraps one driver connection so that a pool can lend it out and take it back, forwarding every
 * JDBC call to the driver and keeping bookkeeping on top: whether the connection is in use, when
 * it was created and last used, how often it came back, which thread holds it and whether it may
 * be reused. setThreadName marks the connection in use when it is handed out. Closing it goes
 * through release, which passes it to the owning pool while it is in use, or closes the driver
 * connection when there is no pool. prepareReturn then updates the counters and clears the in-use
 * flag.
 */
package welroren.secsignerext;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;

/**
 * A database connection of a {@link SecConnectionPool}, with the pool's bookkeeping. Closing it
 * gives it back to its pool.
 */
public class PooledConnection implements Connection {

  /**
   * The driver connection; every Connection method of this class forwards to it, and only the
   * one-argument prepareStatement adds its own step.
   */
  private final Connection connection;
  private final SecConnectionPool pool;
  private final int sequence;
  /**
   * Set by the constructor or setter; prepareReturn also sets it to false once the driver
   * connection turns out to be closed, and it is never set back to true there.
   */
  private boolean reusable;
  /**
   * Package-private so the pool can read the creation time directly; lastUsed starts at the same
   * instant, so a fresh connection's idle time equals its age.
   */
  final long createdTime = System.currentTimeMillis();
  private long lastUsed = createdTime;
  private int checkCount;
  private String threadName;
  private boolean tracing;
  /**
   * Starts true because the connection is built to be handed out. It is volatile so a thread that
   * reads isInUse sees a change that another thread made.
   */
  private volatile boolean inUse = true;

  /**
   * @param pool the owning pool; null for a connection outside every pool
   * @param sequence the number of the connection in its pool
   * @param reusable whether the connection may go back to the pool for reuse
   */
  public PooledConnection(Connection connection, SecConnectionPool pool, int sequence, boolean reusable) {
    this.connection = connection;
    this.pool = pool;
    this.sequence = sequence;
    this.reusable = reusable;
  }

  /** The connection of the driver. */
  public Connection getConnection() {
    return connection;
  }

  public String getId() {
    // For example, pool alias "main" and sequence 3 give "main#3"; with no pool the same sequence
    // gives "unpooled#3".
    return (pool == null ? "unpooled" : pool.getAlias()) + "#" + sequence;
  }

  @Override
  public String toString() {
    return getId();
  }

  /** Milliseconds since the connection was created. */
  public long getAge() {
    // For example, created at 1000 and read at 4500, the age is 3500 ms; this is not changed by
    // later use, unlike getIdleTime.
    return System.currentTimeMillis() - createdTime;
  }

  /** Milliseconds since the connection was last handed out or given back. */
  public long getIdleTime() {
    return System.currentTimeMillis() - lastUsed;
  }

  public long getLastUsed() {
    return lastUsed;
  }

  public void setLastUsed(long lastUsed) {
    this.lastUsed = lastUsed;
  }

  /** How often the connection has been given back to the pool. */
  public int getCheckCount() {
    return checkCount;
  }

  public String getThreadName() {
    return threadName;
  }

  /** Names the thread the pool hands the connection to; from then on it is in use. */
  public void setThreadName(String threadName) {
    this.threadName = threadName;
    // Apart from the field's start value, this is the only place that sets inUse back to true, so
    // a connection becomes returnable again only through a new hand-out.
    this.inUse = true;
  }

  /** True from the hand-out until the connection is given back. */
  public boolean isInUse() {
    return inUse;
  }

  public boolean isReusable() {
    return reusable;
  }

  public void setReusable(boolean reusable) {
    this.reusable = reusable;
  }

  /**
   * Goes straight to the driver, just like setAutoCommit; no pooled default is stored here.
   */
  public void setPoolAutoCommit(boolean autoCommit) throws SQLException {
    connection.setAutoCommit(autoCommit);
  }

  public void setIsolationLevel(int level) throws SQLException {
    connection.setTransactionIsolation(level);
  }

  /** Logs each statement prepared on the connection. */
  public void startTracing() {
    tracing = true;
  }

  /** Counts the use and marks a closed connection as no longer reusable. */
  void prepareReturn() throws SQLException {
    // inUse is cleared before the isClosed check, so the connection already counts as given back
    // if that check throws.
    checkCount++;
    lastUsed = System.currentTimeMillis();
    inUse = false;
    if (connection.isClosed()) {
      reusable = false;
    }
  }

  /** Clears what the last user left on the connection. */
  void clearState() throws SQLException {
    // Only the driver's warnings are cleared; autocommit, isolation, read-only and catalog stay as
    // the last user left them.
    connection.clearWarnings();
  }

  /** Gives the connection back to its pool, or closes it when it has none. */
  public void release() {
    try {
      if (pool != null) {
        // The guard makes a repeated close a no-op once prepareReturn has cleared the flag, so the
        // pool does not get the same connection twice for one hand-out.
        if (inUse) {
          pool.returnConnection(this);
        }
      } else {
        // The flag is cleared before the driver close, so the connection is marked as not in use
        // even if the close throws.
        inUse = false;
        connection.close();
      }
    } catch (SQLException e) {
      Log.error("Could not give back the connection " + getId() + ": " + e.getMessage());
    }
  }

  @Override
  public void close() {
    release();
  }

  @Override
  public boolean isClosed() throws SQLException {
    return connection.isClosed();
  }

  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException {
    // If the driver connection itself is of the requested type, it is returned. Otherwise the
    // request goes on to the driver's own unwrap, which throws if nothing matches.
    return iface.isInstance(connection) ? iface.cast(connection) : connection.unwrap(iface);
  }

  @Override
  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    // This gives the same answer as unwrap would succeed with: the driver connection's type first,
    // then whatever the driver wraps.
    return iface.isInstance(connection) || connection.isWrapperFor(iface);
  }

  @Override
  public void abort(java.util.concurrent.Executor p0) throws SQLException {
    // Aborting reaches the driver directly, without release, so the pool's bookkeeping is not
    // updated here.
    connection.abort(p0);
  }
  @Override
  public void clearWarnings() throws SQLException {
    connection.clearWarnings();
  }
  @Override
  public void commit() throws SQLException {
    connection.commit();
  }
  @Override
  public Array createArrayOf(String p0, Object[] p1) throws SQLException {
    return connection.createArrayOf(p0, p1);
  }
  @Override
  public Blob createBlob() throws SQLException {
    return connection.createBlob();
  }
  @Override
  public Clob createClob() throws SQLException {
    return connection.createClob();
  }
  @Override
  public NClob createNClob() throws SQLException {
    return connection.createNClob();
  }
  @Override
  public SQLXML createSQLXML() throws SQLException {
    return connection.createSQLXML();
  }
  @Override
  public Statement createStatement() throws SQLException {
    return connection.createStatement();
  }
  @Override
  public Statement createStatement(int p0, int p1, int p2) throws SQLException {
    return connection.createStatement(p0, p1, p2);
  }
  @Override
  public Statement createStatement(int p0, int p1) throws SQLException {
    return connection.createStatement(p0, p1);
  }
  @Override
  public Struct createStruct(String p0, Object[] p1) throws SQLException {
    return connection.createStruct(p0, p1);
  }
  @Override
  public boolean getAutoCommit() throws SQLException {
    return connection.getAutoCommit();
  }
  @Override
  public String getCatalog() throws SQLException {
    return connection.getCatalog();
  }
  @Override
  public Properties getClientInfo() throws SQLException {
    return connection.getClientInfo();
  }
  @Override
  public String getClientInfo(String p0) throws SQLException {
    return connection.getClientInfo(p0);
  }
  @Override
  public int getHoldability() throws SQLException {
    return connection.getHoldability();
  }
  @Override
  public DatabaseMetaData getMetaData() throws SQLException {
    return connection.getMetaData();
  }
  @Override
  public int getNetworkTimeout() throws SQLException {
    return connection.getNetworkTimeout();
  }
  @Override
  public String getSchema() throws SQLException {
    return connection.getSchema();
  }
  @Override
  public int getTransactionIsolation() throws SQLException {
    return connection.getTransactionIsolation();
  }
  @Override
  public Map<String, Class<?>> getTypeMap() throws SQLException {
    return connection.getTypeMap();
  }
  @Override
  public SQLWarning getWarnings() throws SQLException {
    return connection.getWarnings();
  }
  @Override
  public boolean isReadOnly() throws SQLException {
    return connection.isReadOnly();
  }
  @Override
  public boolean isValid(int p0) throws SQLException {
    return connection.isValid(p0);
  }
  @Override
  public String nativeSQL(String p0) throws SQLException {
    return connection.nativeSQL(p0);
  }
  @Override
  public CallableStatement prepareCall(String p0, int p1, int p2, int p3) throws SQLException {
    return connection.prepareCall(p0, p1, p2, p3);
  }
  @Override
  public CallableStatement prepareCall(String p0, int p1, int p2) throws SQLException {
    return connection.prepareCall(p0, p1, p2);
  }
  @Override
  public CallableStatement prepareCall(String p0) throws SQLException {
    return connection.prepareCall(p0);
  }
  @Override
  public PreparedStatement prepareStatement(String p0, int[] p1) throws SQLException {
    return connection.prepareStatement(p0, p1);
  }
  @Override
  public PreparedStatement prepareStatement(String p0, String[] p1) throws SQLException {
    return connection.prepareStatement(p0, p1);
  }
  @Override
  public PreparedStatement prepareStatement(String p0, int p1, int p2, int p3) throws SQLException {
    return connection.prepareStatement(p0, p1, p2, p3);
  }
  @Override
  public PreparedStatement prepareStatement(String p0, int p1, int p2) throws SQLException {
    return connection.prepareStatement(p0, p1, p2);
  }
  @Override
  public PreparedStatement prepareStatement(String p0, int p1) throws SQLException {
    return connection.prepareStatement(p0, p1);
  }
  @Override
  public PreparedStatement prepareStatement(String p0) throws SQLException {
    // Only this overload logs. Statements made through the other prepareStatement overloads,
    // prepareCall or createStatement are not traced.
    if (tracing) {
      Log.trace("Connection " + getId() + " prepares: " + p0);
    }
    return connection.prepareStatement(p0);
  }
  @Override
  public void releaseSavepoint(Savepoint p0) throws SQLException {
    connection.releaseSavepoint(p0);
  }
  @Override
  public void rollback() throws SQLException {
    connection.rollback();
  }
  @Override
  public void rollback(Savepoint p0) throws SQLException {
    connection.rollback(p0);
  }
  @Override
  public void setAutoCommit(boolean p0) throws SQLException {
    // This changes the driver connection that the pool later lends to other users, and clearState
    // does not reset it.
    connection.setAutoCommit(p0);
  }
  @Override
  public void setCatalog(String p0) throws SQLException {
    connection.setCatalog(p0);
  }
  @Override
  public void setClientInfo(String p0, String p1) throws SQLClientInfoException {
    connection.setClientInfo(p0, p1);
  }
  @Override
  public void setClientInfo(Properties p0) throws SQLClientInfoException {
    connection.setClientInfo(p0);
  }
  @Override
  public void setHoldability(int p0) throws SQLException {
    connection.setHoldability(p0);
  }
  @Override
  public void setNetworkTimeout(java.util.concurrent.Executor p0, int p1) throws SQLException {
    connection.setNetworkTimeout(p0, p1);
  }
  @Override
  public void setReadOnly(boolean p0) throws SQLException {
    connection.setReadOnly(p0);
  }
  @Override
  public Savepoint setSavepoint() throws SQLException {
    return connection.setSavepoint();
  }
  @Override
  public Savepoint setSavepoint(String p0) throws SQLException {
    return connection.setSavepoint(p0);
  }
  @Override
  public void setSchema(String p0) throws SQLException {
    connection.setSchema(p0);
  }
  @Override
  public void setTransactionIsolation(int p0) throws SQLException {
    connection.setTransactionIsolation(p0);
  }
  @Override
  public void setTypeMap(Map<String, Class<?>> p0) throws SQLException {
    connection.setTypeMap(p0);
  }
}
