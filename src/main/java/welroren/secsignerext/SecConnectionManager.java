/*
 * Keeps one process-wide registry of connection pools keyed by alias. initDriver loads a JDBC
 * driver class, chosen from the configured db type, only for settings of version "1.0". It then
 * builds the pool through createPool and createPoolWithParams, registers it, and at the end opens
 * and releases a test connection through the given source. Callers reach a pool either by a
 * "jdbc:welroren:pool:" URL in getConnection or by the context's database ID in
 * getConnectionForUser. Both go through getPool, which throws when no pool is registered under
 * that name. Creating the instance, registering pools and looking them up are guarded by the class
 * or instance lock.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

// =======================================================================
/**
* Implements the central connection manager for connection pooling.
*/
// =======================================================================

public class SecConnectionManager {

	/**
	 * Taken from the request settings' tracing flag when the single instance is first built; later
	 * changes to that flag do not reach it.
	 */
	boolean debug;
	private static SecConnectionManager instance;
	/**
	 * Keyed by each pool's alias and read or written only under this object's lock; registering a
	 * second pool with the same alias replaces the first.
	 */
	protected HashMap<String, SecConnectionPool> pools = new HashMap<String, SecConnectionPool>();

	/**
	 * Builds the single instance on the first call, so RequestContext settings must be available
	 * by then; the class lock keeps two threads from each building one.
	 */
	public static synchronized SecConnectionManager getInstance() {
		if (instance == null)
			instance = new SecConnectionManager(RequestContext.getInstance().getSettings().isTracing());
		return instance;
	}

	private SecConnectionManager(boolean theDebug) {
		this.debug = theDebug;
	}

	// -------------------------------------------------------------------
	/**
	* Loads and initializes the requested JDBC drivers, if not already
	* loaded, and initializes a pool of DB connections.
	*/
	// -------------------------------------------------------------------

	protected void initDriver(String theAlias, ConnectionSource theSource, PoolSettings theSettings) throws SQLException {
		if (this.debug)
			;

		Log.info("JDBC SCM connection pool manager init for connection ID \"" + theAlias + "\".");
		// Any failure in this block, the unknown-type SQLException included, is caught and logged
		// here. In that case no pool is registered for the alias, yet the test connection at the
		// end still runs.
		try {
			String version = theSettings.getVersion(theAlias);
			// Only "1.0" settings load a driver class here; any other version goes straight to
			// createPool, and the pool later asks the context for a data source.
			if (version.equals("1.0")) {
				// JDBC 1.0 requires the specification of a
				// JDBC driver to load

				if (theSettings.isSqlTrace()) {
					// Trace is only possible prior creation of
					// any
					// connection
					DriverManager.setLogWriter(new PrintWriter(System.out));
				}

				// DB2, Derby, MariaDB, MySQL, Oracle, PostgreSQL,
				// SQLServer or Sybase

				String driverName = null;
				// Trimmed and lower-cased first, so " DB2x " passes the prefix test below, while
				// every other type must then match its name exactly.
				String driverType = theSettings.getDbType(theAlias).trim().toLowerCase();
				if (driverType.startsWith("db2")) {
					driverName = "com.ibm.db2.jcc.DB2Driver";
					Log.debug("JDBC SCM connection pool manager init for connection ID \"" + theAlias + "\": " + "trying "
							+ driverName);
					int drType = theSettings.getDriverType(theAlias);
					// Driver type 2 or 3 replaces the default class name chosen just above; any
					// other value keeps it.
					if (drType == 2) {
						driverName = "COM.ibm.db2.jdbc.app.DB2Driver";
						Log.debug("JDBC SCM connection pool manager init for connection ID \"" + theAlias + "\": "
								+ "trying " + driverName);
					} else if (drType == 3) {
						driverName = "COM.ibm.db2.jdbc.net.DB2Driver";
						Log.debug("JDBC SCM connection pool manager init for connection ID \"" + theAlias + "\": "
								+ "trying " + driverName);
					}
				} else if (driverType.equals("derby")) {
					driverName = "org.apache.derby.jdbc.EmbeddedDriver";
					Log.debug("JDBC SCM connection pool manager init for connection ID \"" + theAlias + "\": " + "trying "
							+ driverName);
				} else if (driverType.equals("mariadb")) {
					driverName = "org.mariadb.jdbc.Driver";
					Log.debug("JDBC SCM connection pool manager init for connection ID \"" + theAlias + "\": " + "trying "
							+ driverName);
				} else if (driverType.equals("mysql")) {
					driverName = "com.mysql.cj.jdbc.Driver";
					Log.debug("JDBC SCM connection pool manager init for connection ID \"" + theAlias + "\": " + "trying "
							+ driverName);
				} else if (driverType.equals("oracle")) {
					driverName = "oracle.jdbc.driver.OracleDriver";
					Log.debug("JDBC SCM connection pool manager init for connection ID \"" + theAlias + "\": " + "trying "
							+ driverName);
				} else if (driverType.equals("postgresql")) {
					driverName = "org.postgresql.Driver";
					Log.debug("JDBC SCM connection pool manager init for connection ID \"" + theAlias + "\": " + "trying "
							+ driverName);
				} else if (driverType.equals("sqlserver")) {
					driverName = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
					Log.debug("JDBC SCM connection pool manager init for connection ID \"" + theAlias + "\": " + "trying "
							+ driverName);
				} else if (driverType.equals("sybase")) {
					driverName = "com.sybase.jdbc4.jdbc.SybDriver";
					Log.debug("JDBC SCM connection pool manager init for connection ID \"" + theAlias + "\": " + "trying "
							+ driverName);
				}

				if (null == driverName)
					throw new SQLException("Unknown DBType.");

				Log.debug("JDBC SCM connection pool manager init for connection ID \"" + theAlias + "\": "
						+ "trying Class.forName(" + driverName + ")");

				// Loading the class registers the driver with DriverManager, which the pool's
				// later DriverManager.getConnection calls depend on.
				Class.forName(driverName);

				int loginTimeout = theSettings.getLoginTimeout(theAlias);
				// DriverManager's login timeout is process-wide, so the last "1.0" alias
				// initialized sets it for every DriverManager connection.
				DriverManager.setLoginTimeout(loginTimeout);

			} // if version 1.0

			createPool(theAlias, theSettings);

		} catch (Exception exc) {
			Log.error("JDBC driver for connection ID \"" + theAlias + "\" could not be loaded. "
					+ "Please ensure that the class path contains the JDBC JAR supplied by the data base manufacturer. "
					+ exc.getMessage());
			Log.error(exc);
		}
		// Runs whether or not the block above succeeded; its SQLException is the only one
		// initDriver lets escape.
		testConnection(theAlias, theSource);
	}

	/**
	 * Reads every per-alias setting and passes them on in one call; the pool constructor takes the
	 * check counter before the max age.
	 */
	public void createPool(String theAlias, PoolSettings theSettings) throws IOException {
		String url = theSettings.getUrl(theAlias);
		Log.info("JDBC SCM connect to: " + url);
		String user = theSettings.getUser(theAlias);
		String passw = theSettings.getPassword(theAlias);
		int maxConn = theSettings.getMaxConn(theAlias);
		int maxIdleTime = theSettings.getMaxIdleTime(theAlias);
		int timeout = theSettings.getTimeout(theAlias);
		int maxAge = theSettings.getMaxAge(theAlias);
		int maxCheckCounter = theSettings.getMaxCheckCounter(theAlias);
		boolean autoCommit = theSettings.isAutoCommit(theAlias);
		int isolationLevel = theSettings.getIsolationLevel(theAlias);
		int rowPrefetch = theSettings.getRowPrefetch(theAlias);
		boolean traceOn = theSettings.isTracing();
		createPoolWithParams(theAlias, url, user, passw, maxConn, maxIdleTime, timeout, maxAge, maxCheckCounter,
				rowPrefetch, autoCommit, isolationLevel, traceOn, theSettings);
	}

	public void createPoolWithParams(String theAlias, String theUrl, String theUser, String thePassword, int theMaxConn,
			int theMaxIdleTime, int theTimeout, int theMaxAge, int theMaxCheckCounter, int theRowPrefetch,
			boolean theAutoCommit, int theIsolationLevel, boolean theTraceOn, PoolSettings theSettings) {
		SecConnectionPool pool = new SecConnectionPool(theAlias, theUrl, theUser, thePassword, theMaxConn, theMaxIdleTime,
				theTimeout, theMaxCheckCounter, theMaxAge, theSettings);
		pool.setAutoCommit(theAutoCommit);
		pool.setIsolationLevel(theIsolationLevel);
		pool.setRowPrefetch(theRowPrefetch);
		if (theTraceOn) {
			pool.enableTracing();
		}
		// The pool defaults are set before registration, so no caller can get the pool before
		// autocommit, isolation, prefetch and tracing are in place.
		addPool(pool);
	}

	private final synchronized void addPool(SecConnectionPool thePool) {
		this.pools.put(thePool.getAlias(), thePool);
	}

	// -------------------------------------------------------------------
	/**
	* Establishes a connection to the data base and logs some driver data.
	*/
	// -------------------------------------------------------------------
	public static boolean testConnection(String theAlias, ConnectionSource theSource) throws SQLException {
		try {
			// The release in the finally block returns the connection even when one of the
			// metadata calls throws.
			PooledConnection testConnection = theSource.getConnection();
			Log.debug("JDBC SCM Init - test connection obtained");

			try {
				DatabaseMetaData dbMeta = testConnection.getMetaData();

				Log.info("JDBC SCM " + theAlias + " driver name: " + dbMeta.getDriverName());
				Log.info("JDBC SCM " + theAlias + " driver version: " + dbMeta.getDriverVersion());
				// JDBC metadata reports zero when there is no known limit, which is logged as
				// "unlimited".
				int maxConns = dbMeta.getMaxConnections();
				Log.info("JDBC SCM " + theAlias + " driver max connections: "
						+ (maxConns == 0 ? "unlimited" : String.valueOf(maxConns)));
				Log.info("JDBC SCM " + theAlias + " driver default transaction isolation: "
						+ dbMeta.getDefaultTransactionIsolation());
				Log.info("JDBC SCM " + theAlias + " driver max Index Length: " + dbMeta.getMaxIndexLength());
			} finally {
				testConnection.release();
			}
			Log.debug("JDBC SCM " + theAlias + " Init - test connection closed");

			// The URL logged here has the form getConnection accepts for this alias.
			String jdbcURL = "jdbc:welroren:pool:" + theAlias;
			Log.info("JDBC SCM " + theAlias + " tested OK, returned to connection pool: " + jdbcURL);
		}

		catch (SQLException sqlExc) {
			Log.error(sqlExc);
			Log.error("JDBC SCM SQLException test connection: " + sqlExc);
			// Rewraps the error with the alias in the message while keeping the original SQLState
			// and vendor error code.
			throw new SQLException(
					"Test of data base connection identifier " + "\"" + theAlias + "\"" + " not successful: " + sqlExc.getMessage(),
					sqlExc.getSQLState(), sqlExc.getErrorCode());
		}
		return true;
	}

	// -------------------------------------------------------------------
	/**
	* Returns the connection pool for the given alias.
	*/
	// -------------------------------------------------------------------

	public synchronized SecConnectionPool getPool(String dbID) throws SQLException {
		SecConnectionPool pool = pools.get(dbID);
		if (pool == null)
			throw new SQLException("SecConnectionPool for alias \"" + dbID + "\" not found.");
		return pool;
	}

	public PooledConnection getConnection(String theURL, ConnectionContext theContext) throws SQLException {
		// URLs without the pool prefix return null instead of throwing. With the prefix, an alias
		// must follow: "jdbc:welroren:pool:main" selects pool "main".
		if (!theURL.startsWith("jdbc:welroren:pool:"))
			return null;
		// A URL made of the prefix alone has no alias and fails here instead of looking up an
		// empty alias.
		if (theURL.length() == "jdbc:welroren:pool:".length())
			throw new SQLException("Invalid URL: " + theURL + " -- No alias given");
		String alias = theURL.substring("jdbc:welroren:pool:".length());
		if (debug)
			Log.trace("SecConnectionPool \"" + alias + "\": SecConnectionManager: getConnection()");
		// Throws if no pool is registered under the alias. The pool may return an idle connection,
		// create one, or block while it is full.
		SecConnectionPool pool = getPool(alias);
		return pool.getConnection(theContext);
	}

	public PooledConnection getConnectionForUser(String theURL, ConnectionContext theContext, String theUser,
			String thePassword) throws SQLException {
		// The pool is picked by the context's database ID, not by theURL; theURL and the
		// credentials go straight to the driver.
		String dbId = theContext.getDatabaseId();
		Log.verbose("SecConnectionManager: getConnection() for database ID " + dbId + " with JDBC URL " + theURL + " for user " + "'"
				+ theUser + "'.");
		SecConnectionPool pool = getPool(dbId);
		Connection connection = pool.connectWithUser(theURL, theContext, theUser, thePassword);
		// Wrapped with no pool, sequence 0 and reusable false; the pool does not count it in
		// activeCount or list it in allConnections.
		return new PooledConnection(connection, null, 0, false);
	}

	public synchronized Iterator<SecConnectionPool> getPools() {
		// Copies the values under the lock, so callers can iterate without holding it while other
		// threads add pools.
		return new ArrayList<SecConnectionPool>(pools.values()).iterator();
	}

	public String describePools() {
		Iterator<SecConnectionPool> iterator = getPools();
		// Returns an empty string when no pool is registered; otherwise the pools' trace texts are
		// joined in the map's iteration order.
		String trace = "";
		while (iterator.hasNext()) {
			SecConnectionPool pool = iterator.next();
			trace += pool.getTrace();
		}
		return trace;
	}

}
