/*
 * Manages one alias's database connections. getConnection hands out an idle connection after
 * validateConnection checks it, or creates a new one while activeCount is below maxConn. When the
 * pool is full, it waits on the pool's monitor until returnConnection or terminateConnection calls
 * notifyAll. New connections come from DriverManager, or from a ConnectionPoolDataSource supplied
 * by the context, and physicalConnections links each logical connection to its physical one so
 * that both close together. activeCount counts live connections, idle ones included, and drops
 * only when one is terminated or found closed.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.sql.ConnectionPoolDataSource;

import oracle.jdbc.driver.OracleConnection;

import welroren.common.PropertyUtil;

/**
* Implements a pool of database connections.
*/

public class SecConnectionPool {

	// JDBC 2.0 connection pool objects

	private ConnectionPoolDataSource dataSource;

	// configured settings

	private String version;
	private String alias;
	private String url;
	private String user;
	private String password;
	/**
	 * Caps live connections, idle ones included, since activeCount is not lowered when a
	 * connection is returned to the idle list.
	 */
	private int maxConn;
	/**
	 * Seconds; validateConnection compares it with the idle time in milliseconds divided by 1000.
	 */
	private int maxIdleTime;
	private int timeout;
	/**
	 * Seconds of total connection age; zero or less turns the age check off.
	 */
	private int maxAge;
	/**
	 * Zero or less turns the check-count test in validateConnection off.
	 */
	private int maxCheckCounter;
	private boolean autoCommit;
	private int isolationLevel;
	/**
	 * Starts at -1, so the prefetch step in getConnection is skipped unless setRowPrefetch gives a
	 * positive value.
	 */
	private int rowPrefetch = -1;

	// pool lists & variables

	private LinkedList<PooledConnection> idleConnections = new LinkedList<PooledConnection>();
	/**
	 * Counts connections that validateConnection found already closed when taking them from the
	 * idle list.
	 */
	private int deadCount;
	private int activeCount;
	private int createdCount;
	private int requestCount;
	private int waitCount;
	/**
	 * Callers currently inside getConnection, including those blocked in wait, which releases the
	 * lock to other callers.
	 */
	private int pendingRequests;
	/**
	 * Grows by one for each connection created, gives it its sequence number, and heads the
	 * describeConnections text.
	 */
	private int connectionSeq;
	/**
	 * Keyed by connection id; each value is a newline-joined history of created, fetched and
	 * returned events, filled only while tracing is on.
	 */
	private HashMap<String, String> traceLog = new HashMap<String, String>();
	private boolean tracing;
	private boolean debugTrace;
	private PoolSettings settings;
	/**
	 * Every connection created and not yet terminated or dropped by removeOneClosed;
	 * describeConnections and removeOneClosed scan it.
	 */
	private Collection<PooledConnection> allConnections = new HashSet<PooledConnection>();
	/**
	 * Holds entries only for connections made through the data source; DriverManager connections
	 * never get one.
	 */
	private HashMap<Connection, javax.sql.PooledConnection> physicalConnections = new HashMap<Connection, javax.sql.PooledConnection>();

	// -------------------------------------------------------------------
	/**
	* Constructor
	*/
	// -------------------------------------------------------------------
	int warnThreshold, warnStep, lastWarnCount;

	public SecConnectionPool(String theAlias, String theUrl, String theUser, String thePass, int theMaxConn,
			int theMaxIdleTime, int theTimeout, int theMaxCheckCounter, int theMaxAge, PoolSettings settings) {

		alias = theAlias;
		url = theUrl;
		user = theUser;
		password = thePass;
		maxConn = theMaxConn;
		// Two thirds of maxConn rounded down, with warnStep a tenth: maxConn 30 gives 20 and 3.
		// With maxConn below 10, warnStep is 0 and warnIfPoolBusy issues no growth warnings.
		warnThreshold = (maxConn << 1) / 3;
		warnStep = maxConn / 10;
		maxIdleTime = theMaxIdleTime;
		timeout = theTimeout;
		maxAge = theMaxAge;
		maxCheckCounter = theMaxCheckCounter;
		this.settings = settings;
		// Read again from the settings so getConnection can choose between DriverManager and the
		// data source.
		version = settings.getVersion(theAlias);
	}

	public String getAlias() {
		return alias;
	}

	public boolean isAutoCommit() {
		return autoCommit;
	}

	// -------------------------------------------------------------------
	// methods for setting pool connection defaults
	// -------------------------------------------------------------------

	public void setAutoCommit(boolean value) {
		autoCommit = value;
	}

	public void setIsolationLevel(int level) {
		isolationLevel = level;
	}

	public void setRowPrefetch(int rowPrefetch) {
		this.rowPrefetch = rowPrefetch;
	}

	// ------------------------------------------------------------------
	/**
	* For a client request, a pooled connection is retrieved
	* either from pool or a new connection is created.
	* 
	* @return the connection
	*/
	// -------------------------------------------------------------------

	public synchronized PooledConnection getConnection(ConnectionContext context) throws SQLException {

		PooledConnection connection = null;
		// requestCount counts every call. pendingRequests is lowered in the finally block, so it
		// counts only callers still inside, waiting ones included.
		requestCount++;
		pendingRequests++;

		try {
		while (true) {

			if (!idleConnections.isEmpty()) {

				// used connection available ?

				while (!idleConnections.isEmpty()) {
					// Taken from the head while returnConnection appends at the tail, so the least
					// recently returned connection is tried first. Each rejected one was already
					// terminated or counted dead by validateConnection. If all are rejected,
					// connection stays null and the outer loop moves on to create a connection or
					// wait.
					connection = idleConnections.removeFirst();
					connection = validateConnection(connection, context);
					if (null != connection)
						// from pool not closed connection is
						// used
						break;
				}

				if (tracing && connection != null) {
					String id = connection.getId();
					String listData = (traceLog.get(connection.getId()));
					java.sql.Date date = new java.sql.Date(System.currentTimeMillis());
					String value = listData + "\n" + "fetched " + date;
					traceLog.put(id, value);
					Log.trace("SecConnectionPool \"" + alias + "\": Fetching *again Connection: " + id);

					if (debugTrace) {
						// Kontext der Connection-Vergabe ausgeben
						// wenn verlangt mit Stack
						try {
							throw new Exception("DEBUG Origin of Fetching *again");
						} catch (Exception e) {
							Log.error(e);
						}
					}
				}

			}

			else {

				// create new connection if pool not full

				if (activeCount < maxConn) {

					// Since activeCount includes idle connections, reaching this branch means the
					// total of live connections may still grow by one.
					Connection connObj;

					// The data source is created once per pool, at the first creation for a
					// version other than "1.0". If the context returns null, creation falls back
					// to DriverManager below.
					if (!version.equals("1.0") && (dataSource == null)) {
						// lazy create the data source after
						// connection context is configure/enabled
						dataSource = context.createDataSource();
					}

					if (dataSource == null) {
						// it is the JDBC 1.0 driver
						Log.trace("Creating Connection from Driver");
						connObj = createConnection(context);
					} else {
						// it is the JDBC 2.0 driver
						Log.trace("Creating Connection from ConnectionPoolDataSource");
						javax.sql.PooledConnection physical = dataSource.getPooledConnection();
						connObj = physical.getConnection();
						// Recorded so closeDatabaseConnection later closes the physical connection
						// together with this logical one.
						physicalConnections.put(connObj, physical);
					}

					// JDBC 2.0 optional features
					// -------------------------------------------------

					if (rowPrefetch > 0) {
						// Applied only when a positive prefetch was set and only to driver
						// connections of that class.
						if (connObj instanceof OracleConnection)
							((oracle.jdbc.OracleConnection) connObj).setDefaultRowPrefetch(rowPrefetch);
					}

					// set context for connection
					// ------------------------------------------------
					try {
						// If any of these three context steps throws, the raw connection is closed
						// and the exception leaves getConnection. connectionSeq, activeCount and
						// allConnections are left unchanged.
						context.initConnection(connObj);

						context.applyOptions(connObj);

						context.applySettings(connObj);
					} catch (SQLException e) {
						closeDatabaseConnection(connObj);
						throw e;
					}

					// -------------------------------------------------

					connectionSeq++;
					// Called before activeCount is raised, so warnIfPoolBusy counts the connection
					// about to be added through activeCount + 1.
					warnIfPoolBusy(true, false);

					connection = new PooledConnection(connObj, this, connectionSeq, true);

					if (settings.isTracePool()) {
						connection.startTracing();
					}

					// Counted and listed before being handed out; it reaches idleConnections only
					// through returnConnection.
					allConnections.add(connection);
					createdCount++;
					activeCount++;
					if (tracing) {
						java.sql.Date date = new java.sql.Date(connection.createdTime);
						String value = "created " + date;
						traceLog.put(connection.getId(), value);
						Log.trace("SecConnectionPool \"" + alias + "\": Fetched *New* Connection: " + connection.getId());
						Log.trace("SecConnectionPool \"" + alias + "\": Active Connection: Count: " + activeCount);

						if (debugTrace) {
							// Kontext der Connection-Vergabe
							// ausgeben wenn verlangt mit Stack
							try {
								throw new Exception("DEBUG Origin of *New*");
							} catch (Exception e) {
								Log.error(e);
							}
						}
					}
				} else {
					// removeOneClosed returns false after dropping one closed entry, and the loop
					// then retries at once without waiting; activeCount is not lowered by this.
					// Only when no closed entry remains does it warn and wait for notifyAll from
					// returnConnection or terminateConnection.
					if (removeOneClosed()) {
						warnIfPoolBusy(false, true);
						try {
							Log.trace("SecConnectionPool \"" + alias + "\": maxConn reached, waiting...");
							waitCount++;
							wait();
						} catch (InterruptedException e) {
							// Restores the thread's interrupt flag before turning the interruption
							// into an SQLException.
							Thread.currentThread().interrupt();
							throw new SQLException("SecConnectionPool \"" + alias + "\": interrupted while waiting for a connection");
						}
					}

				}
			}

			// until a connection is either taken from pool
			// or is created (and succesfully connected)

			if (null != connection)
				break;
		}

		// The pool's current autocommit and isolation defaults are set on every connection handed
		// out, reused or new, together with the caller's thread name and the fetch time.
		connection.setPoolAutoCommit(autoCommit);
		connection.setIsolationLevel(isolationLevel);
		connection.setThreadName(Thread.currentThread().getName());
		connection.setLastUsed(System.currentTimeMillis());
		return connection;
		} finally {
			// Runs on every exit, including the interrupt and connection-setup exceptions.
			pendingRequests--;
		}
	}

	/**
	 * Worked case with maxConn 30, threshold 20 and step 3: activeCount 20 gives nNeedActive 21.
	 * That exceeds 20 and is at least 0 + 3, so it warns and sets lastWarnCount to 21; the next
	 * growth warning needs 24. A need below 20 resets lastWarnCount, and a need of exactly 20
	 * neither warns nor resets it.
	 */
	private final void warnIfPoolBusy(boolean fCreatingNew, boolean fWaiting) {
		String s = "";
		int nNeedActive = activeCount + 1;
		if (nNeedActive < warnThreshold) {
			lastWarnCount = 0;
		} else if (warnThreshold >= 2 && warnStep >= 1 && nNeedActive > warnThreshold && nNeedActive >= lastWarnCount + warnStep) {
			lastWarnCount = nNeedActive;
			String sTemp = activeCount + " connection active.";
			if (fCreatingNew)
				sTemp += " Will try to create one connection more.";
			sTemp += System.lineSeparator();
			s = sTemp + describeConnections();
		}
		// The waiting case warns regardless of the threshold and appends the listing again, so the
		// message can hold it twice.
		if (fWaiting) {
			String sTemp = s + "Will need to wait... Maximum reached: " + maxConn + " connections allowed."
					+ System.lineSeparator();
			s = sTemp + describeConnections();
		}
		if (!s.isEmpty()) {
			Log.warning(s);
			// The session-level warning goes out only when the current thread is a UserSession.
			if (Thread.currentThread() instanceof UserSession)
				UserSession.warn("Too many DB connections open", s, false);
		}
	}

	public String describeConnections() {
		// The header number is connectionSeq, the count of connections ever created, not the size
		// of allConnections.
		StringBuilder sb = new StringBuilder().append(connectionSeq).append(" connections in use:").append(System.lineSeparator());
		// The sorted set orders lines by their text, thread name first, and keeps a single copy of
		// identical lines.
		SortedSet<String> orderedText = new TreeSet<String>();
		for (PooledConnection pcon : allConnections) {
			// lastUsed is set on each hand-out in getConnection, so "since" shows when the
			// connection was last fetched.
			Date dtLastUsed = new Date(pcon.getLastUsed());
			SimpleDateFormat sdf = createDateFormat();
			orderedText
					.add("Thread \"" + pcon.getThreadName() + "\" using \"" + pcon.getId() + "\" since " + sdf.format(dtLastUsed));
		}
		for (String s : orderedText)
			sb.append(s).append(System.lineSeparator());
		return sb.toString();
	}

	public Iterator<PooledConnection> iterateConnections() {
		return allConnections.iterator();
	}

	private final boolean removeOneClosed() {
		// Removes at most one entry per call: the first connection that reports closed or whose
		// isClosed throws. It returns true only when the scan finds none, which is what makes
		// getConnection wait.
		for (Iterator<PooledConnection> iterator = allConnections.iterator(); iterator.hasNext();) {
			PooledConnection pcon = iterator.next();
			try {
				if (pcon.isClosed()) {
					Log.verbose("SecConnectionPool \"" + alias + "\": closed Connection still in Pool will be removed: " + pcon.getId());
					iterator.remove();
					return false;
				}
			} catch (SQLException e) {
				Log.error("SecConnectionPool \"" + alias + "\": Connection will be removed from Pool: " + pcon.getId());
				iterator.remove();
				return false;
			}
		}
		return true;
	}

	// -------------------------------------------------------------------
	/**
	* checks connection parameters
	* (never return/pass a closed connection)
	* 
	*/
	// -------------------------------------------------------------------

	private final PooledConnection validateConnection(PooledConnection connection, ConnectionContext context) {

		// Checks run in order: the version-table query unless skipped, then idle time, age, check
		// count and finally isClosed. The first one that fails decides the outcome.
		PooledConnection returnThisConnection = connection;
		
		long time1 = System.nanoTime();
		if (!context.isVersionCheckSkipped()) {
			try {
				Statement stmt = connection.createStatement();
				context.checkVersionTable(stmt, "SecPKIDBVersion");
			} catch (SQLException e) {
				returnThisConnection = null;
				Log.debug("Connection " + connection + " failed after fetching from Pool and will no longer be used. Exception: " + e.getMessage());
			}
		}
		long time2 = System.nanoTime();
		double milis = ((double)(time2-time1)) / 1e6;
		Log.trace("Checking for the presence of Version table took "+ milis + " miliseconds.");
		
		if (null != returnThisConnection) {
			
			long ageConnection = connection.getAge();
			Log.trace("Connection " + connection + " Age: " + ageConnection/1000);
			
			int CheckCounterConnection = connection.getCheckCount();
			Log.trace("Connection " + connection + " Check Counter: " + CheckCounterConnection);
			
			long ageIdle = connection.getIdleTime();
			Log.trace("Connection " + connection + " Age Idle: " + ageIdle);
			
			// Idle milliseconds divided by 1000 are compared with maxIdleTime, e.g. 125000 ms
			// gives 125, which exceeds a limit of 120. This test has no guard on maxIdleTime
			// itself, so a limit of 0 ends any connection idle for 1000 ms or more.
			if ((ageIdle > 0) && ((ageIdle / 1000) > maxIdleTime)) {
				try {
					terminateConnection(" ( ageIdle = " + (ageIdle / 1000) + " Seconds)", connection);
					returnThisConnection = null;
				} catch (SQLException e) {
					returnThisConnection = null;
					Log.error("ERROR: SecConnectionPool \"" + alias + "\": " + e.getMessage());
				}
			} else
			if (maxAge > 0 && (ageConnection / 1000) > maxAge) {
				try {
					terminateConnection(" ( age = " + (ageConnection / 1000) + " Seconds)", connection);
					returnThisConnection = null;
				} catch (SQLException e) {
					returnThisConnection = null;
					Log.error("ERROR: SecConnectionPool \"" + alias + "\": " + e.getMessage());
				}
			} else if (maxCheckCounter > 0 && CheckCounterConnection > maxCheckCounter) {
				try {
					terminateConnection(" ( checkCounter = " + CheckCounterConnection + ")", connection);
					returnThisConnection = null;
				} catch (SQLException e) {
					returnThisConnection = null;
					Log.info("ERROR: SecConnectionPool \"" + alias + "\": " + e.getMessage());
				}
			} else
				try {
					// A connection found closed is not terminated: it is counted dead and
					// activeCount is lowered, but it stays in allConnections until removeOneClosed
					// drops it.
					if (returnThisConnection.isClosed()) {
						Log.trace("SecConnectionPool \"" + alias + "\": remove from pool already closed Connection: "
								+ connection.getId());
						activeCount--;
						deadCount++;
						return null;
					}
				} catch (SQLException e) {
					returnThisConnection = null;
					Log.error("SecConnectionPool \"" + alias + "\": " + e.getMessage());
				}
		} else {
			try {
				// Reached when the version-table query failed; terminateConnection removes the
				// connection and lowers activeCount, and any SQLException from it is only logged.
				terminateConnection("Checking for the presence of Version table failed.", connection);
			} catch (SQLException e) {
				Log.error("ERROR: SecConnectionPool \"" + alias + "\": " + e.getMessage());
			}
		}

		// Null tells getConnection to try the next idle connection.
		return returnThisConnection;
	}

	// -------------------------------------------------------------------
	/**
	* creates a new connection for the configured DB
	* 
	*/
	// -------------------------------------------------------------------

	final Connection createConnection(ConnectionContext context) throws SQLException {
		Connection connObj;
		
		long start = System.currentTimeMillis();
		PropertyUtil connectionProperties = buildProperties(context, user, password);
		// The context may add to or change the properties for this alias before the driver sees
		// them.
		context.applyProperties(settings, alias, connectionProperties);
		connObj = DriverManager.getConnection(url, connectionProperties);
		
		long created = System.currentTimeMillis();
		long elapsed = created - start;
		Log.trace("SecConnectionPool \"" + alias + "\": Created the new connection \"" + connObj.toString() + "\" in " + elapsed + " milli seconds.");
		String logText = "It took the JDBC driver " + elapsed + " milli seconds to create a new database connection.";
		// Elapsed time picks the log level: over 500 ms warning, over 150 info, over 50 debug,
		// otherwise nothing; 200 ms logs at info.
		if (elapsed > 500)
			Log.warning(logText);
		else if (elapsed > 150)
			Log.info(logText);
		else if (elapsed > 50)
			Log.debug(logText);
		
		return connObj;
	}

	public Connection connectWithUser(String theURL, ConnectionContext context, String theUser, String thePassword)
			throws SQLException {
		// Builds a connection with the given credentials that the pool neither counts in
		// activeCount nor lists in allConnections.
		PropertyUtil connectionProperties = buildProperties(context, theUser, thePassword);
		context.applyProperties(settings, alias, connectionProperties);
		Connection connObj = DriverManager.getConnection(theURL, connectionProperties);
		Log.verbose("SecConnectionPool \"" + alias + "\": Created a new connection for user " + "'" + theUser + "': "
				+ connObj.toString());
		return connObj;
	}

	private static PropertyUtil buildProperties(ConnectionContext context, String theUser, String thePassword)
			throws SQLException {
		
		PropertyUtil connectionProperties = new PropertyUtil();

		// A null user becomes an empty string only when context.hasUser() is true, otherwise an
		// SQLException is thrown; the password below follows the same rule.
		if (theUser != null)
			connectionProperties.setProperty("user", theUser);
		else if (context.hasUser()) {
			Log.warning("Database Username not set in properties. Setting Username to an empty string."
					+ context.getDescription());
			connectionProperties.setProperty("user", "");
		} else
			throw new SQLException("Database Username not set in properties.");

		if (thePassword != null)
			connectionProperties.setProperty("password", thePassword);
		else if (context.hasPassword()) {
			Log.warning("Database Password not set in properties. Setting Password to an empty string."
					+ context.getDescription());
			connectionProperties.setProperty("password", "");
		} else
			throw new SQLException("Database Password not set in properties.");

		return connectionProperties;
	}
	
	// -------------------------------------------------------------------
	/**
	* returns a connection to the connection pool
	*/
	// -------------------------------------------------------------------

	public synchronized void returnConnection(PooledConnection connection) throws SQLException {

		connection.prepareReturn();

		// Reusable connections are rolled back, reset and appended to the idle tail with
		// activeCount unchanged. Any other connection is terminated, which lowers activeCount.
		if (connection.isReusable()) {
			Log.trace("SecConnectionPool \"" + alias + "\": rollback pending statements before Return to pool Connection: "
					+ connection.getId());
			connection.rollback();
			connection.clearState();
			idleConnections.addLast(connection);
			if (tracing) {

				java.sql.Date date = new java.sql.Date(System.currentTimeMillis());
				String value = traceLog.get(connection.getId()) + "\n" + "returned " + date;
				traceLog.put(connection.getId(), value);
				Log.trace("SecConnectionPool \"" + alias + "\": Return to pool Connection: " + connection.getId());
				Log.trace("SecConnectionPool \"" + alias + "\": Active Connection: Count: " + activeCount);
				traceDatabaseSessions();

				if (debugTrace) {
					// Kontext der Connection-Vergabe ausgeben
					// wenn verlangt mit Stack
					try {
						throw new Exception("DEBUG Origin of Return to Pool");
					} catch (Exception e) {
						Log.error(e);
					}
				}
			}
			// Wakes callers waiting in getConnection so they re-check the idle list.
			notifyAll();
		} else
			terminateConnection("Connection no longer reusable", connection);
	}

	// -------------------------------------------------------------------
	/**
	* closes connection obj finally & release pool resource
	*/
	// -------------------------------------------------------------------

	public synchronized void terminateConnection(String reasonMsg, PooledConnection connection) throws SQLException {
		Log.trace("SecConnectionPool \"" + alias + "\": Terminating Connection: " + connection.getId() + " Reason: " + reasonMsg);
		allConnections.remove(connection);
		activeCount--;
		if (tracing) {
			java.sql.Date date = new java.sql.Date(System.currentTimeMillis());
			String value = traceLog.get(connection.getId()) + "\n" + "returned " + date;
			traceLog.put(connection.getId(), value);
			Log.trace("SecConnectionPool \"" + alias + "\": Active Connection: Count: " + activeCount);
			traceDatabaseSessions();

			if (debugTrace) {
				// Kontext der Connection-Vergabe ausgeben
				try {
					throw new Exception("DEBUG Origin of Terminating");
				} catch (Exception e) {
					Log.error(e);
				}
			}
		}
		// Compared as configured, without the trimming and lower-casing initDriver applies.
		String dbType = settings.getDbType(alias);
		try {
			if (!dbType.isEmpty() && dbType.startsWith("db2"))
				connection.rollback();
		} finally {
			// The close in the finally block runs even if the rollback throws; the exception then
			// propagates and notifyAll below is not reached.
			closeDatabaseConnection(connection.getConnection());
		}

		// Wakes waiters because activeCount dropped, leaving room to create a connection.
		notifyAll();
	}

	// closes the database connection and, for one of a ConnectionPoolDataSource, its physical connection
	private final void closeDatabaseConnection(Connection connection) throws SQLException {
		connection.close();
		// Only data-source connections have a physical entry; removing it here also stops the map
		// from holding the closed connection.
		javax.sql.PooledConnection physical = physicalConnections.remove(connection);
		if (physical != null)
			physical.close();
	}

	// logs the number of sessions the database reports for the pool user
	private final void traceDatabaseSessions() {
		String dbType = settings.getDbType(alias);
		// Runs only for the one db type it checks, and only when a monitor user is configured.
		if (dbType.isEmpty() || !dbType.equals("oracle"))
			return;
		String monitorUser = settings.getMonitorUser(alias);
		if (!monitorUser.isEmpty()) {
			String monitorPassword = settings.getMonitorPassword(alias);
			String sql = "select count(*) from v$session where username = ?";
			// Session user names are matched in upper case.
			String sessionUser = user.toUpperCase();
			Connection connObj = null;
			try {
				PropertyUtil connectionProperties = new PropertyUtil();
				connectionProperties.setProperty("user", monitorUser);
				connectionProperties.setProperty("password", monitorPassword);
				// A separate connection made with the monitor credentials and kept outside the
				// pool's counters; it is closed in the finally block, and any SQLException is only
				// traced.
				connObj = DriverManager.getConnection(url, connectionProperties);
				PooledConnection conn = new PooledConnection(connObj, this, connectionSeq, true);
				PreparedStatement pstmt = conn.prepareStatement(sql);
				pstmt.setString(1, sessionUser);
				ResultSet rs = pstmt.executeQuery();
				if (rs.next()) {
					int count = rs.getInt(1);
					Log.trace("Database reports " + count + " Connections for User " + "\"" + user + "\".");
				}
			} catch (SQLException e) {
				Log.trace("*** Pool Tracing Error *** with Statement \"" + sql + "\" and User \"" + monitorUser + "\".");
			} finally {
				if (connObj != null) {
					try {
						connObj.close();
					} catch (SQLException e) {
						Log.trace("*** Pool Tracing Error *** closing monitor connection for User \"" + monitorUser + "\".");
					}
				}
			}
		}
	}


	// -------------------------------------------------------------------
	/**
	* rolls back the connection
	*/
	// -------------------------------------------------------------------

	public synchronized void rollbackConnection(PooledConnection connection) throws SQLException {
		// On a failed rollback the connection is marked not reusable before the exception is
		// rethrown; activeCount is lowered when it is terminated.
		try {
			connection.getConnection().rollback();
		} catch (SQLException sqlExc) {
			connection.setReusable(false);
			if (tracing) {
				Log.trace("SecConnectionPool \"" + alias + "\": Error in rollback Connection " + connection.getId());
				Log.trace("SecConnectionPool \"" + alias + "\": Active Connections: " + activeCount);
			}
			throw sqlExc;
		}
	}

	// -------------------------------------------------------------------
	// Abfragemethoden
	// -------------------------------------------------------------------

	public int getDeadCount() {
		return deadCount;
	}

	public void enableTracing() {
		this.tracing = true;
	}

	public String getTrace() {
		return traceLog.toString();
	}

	public boolean isTracing() {
		return tracing;
	}

	/**
	 * Builds a new formatter on each call, since SimpleDateFormat instances keep mutable parsing
	 * and formatting state.
	 */
	private static SimpleDateFormat createDateFormat() {
		return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	}

	public int getMaxConnections() {
		return this.maxConn;
	}

	public int getActiveCount() {
		return this.activeCount;
	}

	public int getPendingRequests() {
		// Includes callers blocked in wait inside getConnection.
		return pendingRequests;
	}

} // end class pool
