package welroren.secsignersigg;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Keeps the registered connection pools, looked up by their alias.
 */
@SuppressWarnings("javadoc")
public class ConnectionPoolManager {

    private static ConnectionPoolManager instance;

    boolean debug;

    protected HashMap<String, ConnectionPool> pools = new HashMap<String, ConnectionPool>();

    /**
     * @return single instance
     */
    public static synchronized ConnectionPoolManager getInstance() {
        // Created on first use with the trace flag read at that moment; later config changes don't
        // alter debug.
        if (instance == null) {
            instance = new ConnectionPoolManager(AppContext.getInstance().getConfig().isTraceEnabled());
        }

        return instance;
    }

    private ConnectionPoolManager(boolean debug) {
        this.debug = debug;
    }

    /**
     * Creates, based on connection alias name, a Connection pool.
     *
     * @param cAlias database identifier
     * @param cSource connection source with data base access properties.
     * @throws SQLException
     */
    protected void initPool(String cAlias, ConnectionSource cSource, PoolConfig poolConfig) throws SQLException {
        if (debug) {
        }
        Log.info("JDBC SCM connection pool manager init for connection ID \"" + cAlias + "\".");
        try {
            // Only protocol "1.0" loads the driver class and sets the login timeout here; other
            // versions go straight to pool creation.
            if (poolConfig.getProtocolVersion(cAlias).equals("1.0")) {
                String driverClass = null;
                if (poolConfig.isDebug()) {
                    // DriverManager's log writer is JVM-wide, so this affects every driver and
                    // pool, not only this alias.
                    DriverManager.setLogWriter(new PrintWriter(System.out));
                }
                // Normalised so "DB2", " db2 " and variants such as "db2..." all match; every
                // other type must match exactly.
                String dBType = poolConfig.getDbType(cAlias).trim().toLowerCase();
                if (dBType.startsWith("db2")) {
                    // DB2 defaults to the universal driver; driver type 2 or 3 replaces it, and
                    // any other type keeps the default.
                    driverClass = "com.ibm.db2.jcc.DB2Driver"; // db2 universal type 4
                    Log.notice("JDBC SCM connection pool manager init for connection ID \"" + cAlias + "\": trying " + driverClass);
                    int driverType = poolConfig.getDriverType(cAlias);
                    if (driverType == 2) {
                        driverClass = "COM.ibm.db2.jdbc.app.DB2Driver"; // native type 2
                        Log.notice("JDBC SCM connection pool manager init for connection ID \"" + cAlias + "\": trying " + driverClass);
                    } else if (driverType == 3) {
                        driverClass = "COM.ibm.db2.jdbc.net.DB2Driver";
                        Log.notice("JDBC SCM connection pool manager init for connection ID \"" + cAlias + "\": trying " + driverClass);
                    }
                } else if (dBType.equals("derby")) {
                    driverClass = "org.apache.derby.jdbc.EmbeddedDriver";
                    Log.notice("JDBC SCM connection pool manager init for connection ID \"" + cAlias + "\": trying " + driverClass);
                } else if (dBType.equals("mariadb")) {
                    driverClass = "org.mariadb.jdbc.Driver";
                    Log.notice("JDBC SCM connection pool manager init for connection ID \"" + cAlias + "\": trying " + driverClass);
                } else if (dBType.equals("mysql")) {
                    driverClass = "com.mysql.cj.jdbc.Driver";
                    Log.notice("JDBC SCM connection pool manager init for connection ID \"" + cAlias + "\": trying " + driverClass);
                } else if (dBType.equals("oracle")) {
                    driverClass = "oracle.jdbc.driver.OracleDriver";
                    Log.notice("JDBC SCM connection pool manager init for connection ID \"" + cAlias + "\": trying " + driverClass);
                } else if (dBType.equals("postgresql")) {
                    driverClass = "org.postgresql.Driver";
                    Log.notice("JDBC SCM connection pool manager init for connection ID \"" + cAlias + "\": trying " + driverClass);
                } else if (dBType.equals("sqlserver")) {
                    driverClass = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
                    Log.notice("JDBC SCM connection pool manager init for connection ID \"" + cAlias + "\": trying " + driverClass);
                } else if (dBType.equals("sybase")) {
                    driverClass = "com.sybase.jdbc4.jdbc.SybDriver";
                    Log.notice("JDBC SCM connection pool manager init for connection ID \"" + cAlias + "\": trying " + driverClass);
                }
                // An unknown type throws, but the catch below only logs it, so the failure
                // surfaces through testConnection.
                if (null == driverClass) {
                    throw new SQLException("Unknown DBType.");
                }
                Log.notice("JDBC SCM connection pool manager init for connection ID \"" + cAlias + "\": trying Class.forName("
                        + driverClass + ")");
                Class.forName(driverClass);
                // DriverManager's login timeout is global, so the last pool initialised sets it
                // for all DriverManager connections.
                DriverManager.setLoginTimeout(poolConfig.getLoginTimeout(cAlias));
            }

            createPoolFromConfig(cAlias, poolConfig);
        } catch (Exception e) {
            Log.error("JDBC driver for connection ID \"" + cAlias
                    + "\" could not be loaded. Please ensure that the class path contains the JDBC JAR supplied by the data base manufacturer. "
                    + e.getMessage());
            Log.error(e);
        }
        // Outside the try so its SQLException reaches the caller; this is the only failure
        // initPool reports.
        testConnection(cAlias, cSource);
    }

    /**
     * Creates, based on connection alias name, a connection pool, with all
     * parameters taken from the pool configuration.
     *
     * @param alias database identifier
     * @throws IOException
     */
    public void createPoolFromConfig(String alias, PoolConfig poolConfig) throws IOException {
        String url = poolConfig.getUrl(alias);
        Log.info("JDBC SCM connect to: " + url);
        String user = poolConfig.getUser(alias);
        String pw = poolConfig.getPassword(alias);
        int maxConn = poolConfig.getMaxConnections(alias);
        int maxIdle = poolConfig.getMaxIdleTime(alias);
        int idleCh = poolConfig.getIdleCheck(alias);
        int maxAge = poolConfig.getMaxAge(alias);
        int checkCounter = poolConfig.getMaxCheckCounter(alias);
        boolean autoC = poolConfig.isAutoCommit(alias);
        int transIso = poolConfig.getIsolation(alias);
        // createPool takes maxAge before checkCounter, while the ConnectionPool constructor takes
        // them the other way round; keep both call orders in step.
        createPool(alias, url, user, pw,
                maxConn, maxIdle, idleCh, maxAge, checkCounter,
                poolConfig.getPrefetchRows(alias), autoC, transIso,
                poolConfig.isTraceEnabled(), poolConfig);
    }

    /**
     * Creates a new connection pool with the given properties.
     */
    public void createPool(String alias, String url,
            String user, String password,
            int maxConnections, int maxIdleTime,
            int idleCheck, int maxAge, int checkCounter, int prefetchRows,
            boolean autoC, int transIso, boolean traceEnabled, PoolConfig poolConfig) {

        ConnectionPool pool = new ConnectionPool(alias, url, user, password,
                maxConnections, maxIdleTime,
                idleCheck, checkCounter, maxAge,
                poolConfig);
        pool.setAutoCommit(autoC);
        pool.setIsolation(transIso);
        pool.setPrefetchRows(prefetchRows);
        if (traceEnabled) {
            pool.enableTrace();
        }
        registerPool(pool);
    }

    /**
     * Register the ConnectionPool with the manager.
     */
    private final synchronized void registerPool(ConnectionPool pool) {
        // A second pool with the same alias replaces the first; the replaced pool's connections
        // are not closed here.
        pools.put(pool.getAlias(), pool);
    }

    /**
     * Tests whether the database connection is established and working. Output
     * some info about the driver. Return connection to pool
     *
     * @param alias database identifier
     * @param cSource connection source with data base access properties.
     * @return in case of success always true.
     * @throws SQLException
     */
    public static boolean testConnection(String alias, ConnectionSource cSource) throws SQLException {
        PooledConnection con = null;
        try {
            con = cSource.getConnection();
            Log.notice("JDBC SCM Init - test connection obtained");
            DatabaseMetaData mdata = con.getMetaData();

            Log.info("JDBC SCM " + alias + " driver name: " + mdata.getDriverName());
            Log.info("JDBC SCM " + alias + " driver version: " + mdata.getDriverVersion());
            int maxConn = mdata.getMaxConnections();
            // JDBC reports 0 when there is no limit or the limit is unknown.
            Log.info("JDBC SCM " + alias + " driver max connections: " + ((maxConn == 0) ? "unlimited" : String.valueOf(maxConn)));
            Log.info("JDBC SCM " + alias + " driver default transaction isolation: " + mdata.getDefaultTransactionIsolation());
            Log.info("JDBC SCM " + alias + " driver max Index Length: " + mdata.getMaxIndexLength());
            // Returns the test connection so it does not hold one of the pool's slots.
            con.release();
            con = null;
            Log.notice("JDBC SCM " + alias + " Init - test connection closed");
            String poolUrl = "jdbc:welroren:pool:" + alias;
            Log.info("JDBC SCM " + alias + " tested OK, returned to connection pool: " + poolUrl);

            return true;
        } catch (SQLException e) {
            Log.error(e);
            Log.error("JDBC SCM SQLException test connection: " + e);
            throw new SQLException("Test of data base connection identifier \"" + alias + "\" not successful: " + e.getMessage(), e.getSQLState(),
                    e.getErrorCode());
        } finally {
            if (con != null) {
                con.release();
            }
        }
    }

    public synchronized ConnectionPool getPool(String alias) throws SQLException {
        ConnectionPool pool = pools.get(alias);
        if (pool == null) {
            throw new SQLException("SecConnectionPool for alias \"" + alias + "\" not found.");
        }
        return pool;
    }

    /**
     * If this is a call to a pooled connection, then the URL will be
     * "jdbc:welroren:pool:alias". getConnection() returns a connection
     * object out of the pool specified in this way, or null for any other URL.
     *
     * @param url JDBC connection URL
     * @param helper Helper class with parameters to set up connection
     * @return Connection
     * @throws SQLException
     */
    public PooledConnection getConnection(String url, ConnectionHelper helper) throws SQLException {
        // Any other URL yields null rather than an exception.
        if (!url.startsWith("jdbc:welroren:pool:")) {
            return null;
        }

        // The prefix alone, with nothing after it, is rejected; e.g. "jdbc:welroren:pool:sigdb"
        // gives alias "sigdb".
        if (url.length() == "jdbc:welroren:pool:".length()) {
            throw new SQLException("Invalid URL: " + url + " -- No alias given");
        }

        String alias = url.substring("jdbc:welroren:pool:".length());

        if (debug) {
            Log.trace("SecConnectionPool \"" + alias + "\": SecConnectionManager: getConnection()");
        }

        ConnectionPool pool = getPool(alias);

        return pool.getConnection(helper);
    }

    /**
     * Returns a connection, but assign that connection to a different user.
     * Connection will not come from the pool.
     *
     * @param url JDBC connection URL
     * @param helper Helper class with parameters to set up connection
     * @param userName the effective username
     * @param userPassword the effective user's password; may be empty
     * @return a new PooledConnection, but the stored Connection was created on
     * behalf of a different username
     * @throws SQLException
     */
    public PooledConnection getConnectionForUser(String url, ConnectionHelper helper, String userName, String userPassword) throws SQLException {
        String databaseId = helper.getDatabaseId();
        Log.debug("SecConnectionManager: getConnection() for database ID " + databaseId + " with JDBC URL " + url + " for user '" + userName + "'.");
        // The pool is looked up by the helper's database ID, not by the alias in the URL; the URL
        // goes to the driver unchanged.
        ConnectionPool pool = getPool(databaseId);
        Connection c = pool.openConnectionAs(url, helper, userName, userPassword);
        return new PooledConnection(c, null, 0, false);
    }

    /**
     * Iterate over pools registered with this manager.
     *
     * @return Iterator of Pool objects
     */
    public synchronized Iterator<ConnectionPool> getPools() {
        return new ArrayList<ConnectionPool>(pools.values()).iterator();
    }

    /**
     * Textual description of registered connection pools, suitable, for
     * instance, for tracing.
     *
     * @return textual description
     */
    public String describePools() {
        // Concatenates each pool's trace log; with no pools registered the result is empty.
        Iterator it = getPools();
        String t = "";
        while (it.hasNext()) {
            ConnectionPool pool = (ConnectionPool) it.next();
            t += pool.getTraceLog();
        }
        return t;
    }
}
