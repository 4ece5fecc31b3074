/*
 * Pools JDBC connections for one alias, handing callers an idle connection that passes validation,
 * creating a new one while fewer than maxConnections exist, or blocking until another thread
 * releases or terminates one. getConnection, releaseConnection and terminateConnection synchronize
 * on the pool instance and share the idle list, the inUse set and the counters, and the same
 * monitor carries the wait/notifyAll handshake. New connections come from DriverManager through
 * openConnection and buildProperties, or from a ConnectionPoolDataSource that the helper supplies
 * when the protocol version is not "1.0". Released connections are rolled back and queued for
 * reuse, while stale, failed or non-reusable ones are closed through terminateConnection, and
 * checkLoad logs warnings as the active count nears the limit.
 */
package welroren.secsignersigg;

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

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.ConnectionPoolDataSource;

import oracle.jdbc.driver.OracleConnection;

import welroren.common.PropertyUtil;

/**
 * One instance exists per alias; its mutating methods are synchronized on the instance, so the
 * wait() in getConnection and the notifyAll() in releaseConnection and terminateConnection all use
 * the same monitor.
 */
@SuppressWarnings("javadoc")
public class ConnectionPool {

    /**
     * Stays null for protocol "1.0", so connections come from DriverManager; otherwise it is
     * fetched from the helper on the first creation and reused for every later one.
     */
    private ConnectionPoolDataSource dataSource;

    /**
     * Read once from the config in the constructor; the value "1.0" selects the plain driver path
     * in getConnection.
     */
    private String protocolVersion;

    private String alias;

    private String url;

    private String user;

    private String password;

    /**
     * Upper bound on activeCount; once reached, getConnection waits instead of creating, and the
     * constructor derives the warning threshold and step from it.
     */
    private int maxConnections;

    /**
     * In seconds; validateConnection compares it with the connection's idle time after dividing
     * that from milliseconds by 1000.
     */
    private int maxIdleTime;

    private int idleCheck;

    /**
     * In seconds; zero or less disables the age limit in validateConnection.
     */
    private int maxAge;

    /**
     * Zero or less disables the check-counter limit in validateConnection.
     */
    private int maxCheckCounter;

    private boolean autoCommit;

    /**
     * Applied to every connection each time it is handed out, not only when it is created.
     */
    private int isolation;

    /**
     * The default -1 means no prefetch is set; only positive values are applied, and only to
     * OracleConnection instances at creation.
     */
    private int prefetchRows = -1;

    /**
     * FIFO queue: releaseConnection appends at the end and getConnection takes from the front, so
     * the connection idle longest is tried first.
     */
    private LinkedList<PooledConnection> idleConnections = new LinkedList<PooledConnection>();;

    /**
     * Only ever changed in validateConnection, where it is decremented when an idle connection
     * turns out to be already closed.
     */
    private int removedCount;

    /**
     * Counts connections created and not yet terminated, whether checked out or idle; creation is
     * refused once it reaches maxConnections.
     */
    private int activeCount;

    private int createdCount;

    /**
     * Incremented once per getConnection call, including calls that later fail.
     */
    private int requestCount;

    /**
     * Incremented each time a caller blocks because the pool is at its limit.
     */
    private int waitCount;

    /**
     * Callers currently inside getConnection; decremented on success, on interrupt and on
     * session-setup failure.
     */
    private int pendingRequests;

    /**
     * Incremented before each creation and passed to the PooledConnection constructor, so the
     * first connection gets 1.
     */
    private int connectionCount;

    /**
     * Keyed by connection id; the text grows with "created", "fetched" and "returned" timestamps
     * and is only written while tracing is enabled.
     */
    private HashMap<String, String> traceLog = new HashMap<String, String>();

    private boolean traceEnabled;

    /**
     * When set together with traceEnabled, each trace event also logs a thrown-and-caught
     * exception so that the caller's stack appears in the log.
     */
    private boolean debugTrace;

    /**
     * Supplies the per-alias protocol version, database type, trace credentials and the
     * connection-tracking flag.
     */
    private PoolConfig config;

    /** Remember connections we've opened */
    private Collection<PooledConnection> inUse;

    /** How many connections needed before we start complaining? */
    int warnThreshold;

    /** How many connections until we complain again? */
    int warnStep;

    /** How many connections the last time we complained to the log? */
    int lastWarnCount;


    /**
     * Integer division sets the warning limits: maxConnections 30 gives warnThreshold 20 and
     * warnStep 3, while maxConnections 9 gives warnStep 0, which stops checkLoad from issuing its
     * repeated load warnings.
     */
    public ConnectionPool(String alias, String url, String user,
            String password, int maxConnections, int maxIdleTime, int idleCheck,
            int checkCounter, int maxAge, PoolConfig config) {

        // Holds every connection this pool created; releasing does not remove an entry, and only
        // terminateConnection and pruneClosed do.
        this.inUse = new HashSet<PooledConnection>();
        this.alias = alias;
        this.url = url;
        this.user = user;
        this.password = password;
        this.maxConnections = maxConnections;
        this.warnThreshold = maxConnections * 2 / 3;
        this.warnStep = maxConnections / 10;
        this.maxIdleTime = maxIdleTime;
        this.idleCheck = idleCheck;
        this.maxAge = maxAge;
        this.maxCheckCounter = checkCounter;
        this.config = config;
        // Must be non-null, because getConnection calls equals on it before its first creation.
        this.protocolVersion = config.getProtocolVersion(alias);
    }

    /**
     * @return the alias for the pool.
     */
    public String getAlias() {
        return alias;
    }

    /**
     * Right after getting a connection from the pool, it will be set
     * autocommit to this state.
     */
    public boolean isAutoCommit() {
        return autoCommit;
    }

    /**
     * Affects only connections handed out after the call, because the value is applied in
     * getConnection.
     */
    public void setAutoCommit(boolean autoCommit) {
        this.autoCommit = autoCommit;
    }

    public void setIsolation(int isolation) {
        this.isolation = isolation;
    }

    /**
     * Applies only to connections created after the call, since prefetch is set once at creation.
     */
    public void setPrefetchRows(int i) {
        this.prefetchRows = i;
    }

    /**
     * Get a connection from the pool or create one.
     *
     * @param helper provides properties to connect to the database, and uses
     * them to set up this connection and any that are eventually created.
     *
     * @throws SQLException
     */
    public synchronized PooledConnection getConnection(ConnectionHelper helper) throws SQLException {
        // Each loop pass takes one of three branches: drain the idle list through validation,
        // create a connection if under the limit, or wait; the loop repeats until it holds a
        // connection.
        PooledConnection c = null;

        requestCount++;
        pendingRequests++;

        do {
            // validateConnection has already terminated or dropped every idle connection it
            // rejects, so the inner loop simply takes the next one; if all are rejected, c stays
            // null and the next pass may create.
            if (!idleConnections.isEmpty()) {
                while (!idleConnections.isEmpty()) {
                    c = idleConnections.removeFirst();
                    c = validateConnection(c, helper);

                    if (null != c) {
                        break;
                    }
                    // try again
                }

                if (traceEnabled && c != null) {
                    String id = c.getId();
                    String info = traceLog.get(c.getId());
                    Date dt = new Date(System.currentTimeMillis());
                    info += "\nfetched " + dt;
                    traceLog.put(id, info);
                    Log.trace("SecConnectionPool \"" + alias + "\": Fetching *again Connection: " + id);
                    if (debugTrace) {
                        // Throwing and immediately catching the exception is what puts the current
                        // call stack into the error log.
                        try {
                            throw new Exception("DEBUG Origin of Fetching *again");
                        } catch (Exception e) {
                            Log.error(e);
                        }
                    }
                }
            } else if (activeCount < maxConnections) {
                Connection connection;
                // If the helper returns null here, the driver path is used and the helper is asked
                // again at the next creation.
                if (!protocolVersion.equals("1.0") && (dataSource == null)) {
                    // we get our connections from a pool
                    dataSource = helper.getDataSource();
                }

                if (dataSource == null) {
                    // we get our connections from the driver
                    Log.trace("Creating Connection from Driver");
                    connection = openConnection(helper);
                } else {
                    Log.trace("Creating Connection from ConnectionPoolDataSource");
                    final javax.sql.PooledConnection cp = dataSource.getPooledConnection();
                    // The physical connection is closed together with its logical handle.
                    cp.addConnectionEventListener(new ConnectionEventListener() {
                        @Override
                        public void connectionClosed(ConnectionEvent event) {
                            try {
                                cp.close();
                            } catch (SQLException e) {
                                Log.error("SecConnectionPool \"" + alias + "\": " + e.getMessage());
                            }
                        }

                        @Override
                        public void connectionErrorOccurred(ConnectionEvent event) {
                        }
                    });
                    connection = cp.getConnection();
                }

                // The check is made against oracle.jdbc.driver.OracleConnection, while the cast
                // targets the oracle.jdbc.OracleConnection interface that provides
                // setDefaultRowPrefetch.
                if (this.prefetchRows > 0) {
                    if (connection instanceof OracleConnection) {
                        ((oracle.jdbc.OracleConnection) connection).setDefaultRowPrefetch(this.prefetchRows);
                    }
                }
                // Setup runs in the order defaults, session, tuning; if any step fails, the raw
                // connection is closed and the exception rethrown before any counter changes, so
                // no pool slot is consumed.
                try {
                    helper.applyDefaults(connection);
                    helper.applySession(connection);
                    helper.applyTuning(connection);
                } catch (SQLException e) {
                    pendingRequests--;
                    try {
                        connection.close();
                    } catch (SQLException closeError) {
                        Log.error("SecConnectionPool \"" + alias + "\": " + closeError.getMessage());
                    }
                    throw e;
                }

                // checkLoad runs before activeCount is incremented, so its activeCount + 1 equals
                // the count after this creation.
                connectionCount++;
                checkLoad(true, false);
                PooledConnection pc = new PooledConnection(connection, this, connectionCount, true);
                if (config.isTrackConnections()) {
                    pc.trackOrigin();
                }
                // The new connection goes into inUse at creation and stays there while it sits
                // idle.
                inUse.add(pc);
                c = pc;
                createdCount++;
                activeCount++;

                if (traceEnabled) {
                    Date dt = new Date(pc.createdAt);
                    String info = "created " + dt;
                    traceLog.put(pc.getId(), info);
                    Log.trace("SecConnectionPool \"" + alias + "\": Fetched *New* Connection: " + pc.getId());
                    Log.trace("SecConnectionPool \"" + alias + "\": Active Connection: Count: " + activeCount);

                    if (debugTrace) {
                        try {
                            throw new Exception("DEBUG Origin of *New*");
                        } catch (Exception e) {
                            Log.error(e);
                        }
                    }
                }
            } else {
                // Before waiting for somebody to give us a connection, make
                // sure we didn't get a closed one somewhere along the way.
                // If so, list again.
                if (pruneClosed()) {
                    // Passing waiting=true always produces a log message, so every wait is logged
                    // regardless of the thresholds.
                    checkLoad(false, true);
                    try {
                        Log.trace("SecConnectionPool \"" + alias + "\": maxConn reached, waiting...");
                        waitCount++;
                        // Woken by notifyAll in releaseConnection or terminateConnection.
                        wait();
                    } catch (InterruptedException e) {
                        // The interrupt flag is restored for the caller's code, and the pending
                        // count is dropped because the method leaves without a connection.
                        Thread.currentThread().interrupt();
                        pendingRequests--;
                        throw new SQLException("SecConnectionPool \"" + alias + "\": interrupted while waiting for a connection");
                    }
                }
            }
        } while (null == c); // if validated connection is null, fetch again
        // These settings are reapplied on every hand-out because a previous borrower may have
        // changed them on a reused connection.
        c.applyAutoCommit(autoCommit);
        c.applyIsolation(isolation);
        c.assignThread(Thread.currentThread().getName());
        // The checkout time and thread name feed the listing built by describeInUse.
        c.markCheckedOut(System.currentTimeMillis());
        pendingRequests--;
        return c;
    }

    /**
     * Called when we are about to try to open a connection or need to set up
     * to wait for one. Determines whether we should write a warning message
     * log file.
     *
     * @param creating true if we will be creating a connection.
     * @param waiting true if we can't create one and must wait.
     */
    private final void checkLoad(boolean creating, boolean waiting) {

        // An empty message at the end means nothing is logged.
        String msg = "";

        // Counts the connection about to be created or waited for.
        int howMany = activeCount + 1;

        // Dropping below the threshold resets lastWarnCount, so the next crossing warns again.
        if (howMany < warnThreshold) {

            // Load is not yet "interesting"... reset the threshold
            lastWarnCount = 0;

        } else if (warnThreshold < 2 || warnStep < 1 || //
                howMany <= warnThreshold || howMany < lastWarnCount + warnStep) {

            // Before the first warning, or not enough connections since our
            // last warning to issue another: do nothing

        } else {

            lastWarnCount = howMany;
            msg = activeCount + " connection active.";
            if (creating) {
                msg = msg + " Will try to create one connection more.";
            }
            msg = msg + System.lineSeparator();
            msg = msg + describeInUse();
        }

        if (waiting) {
            msg = msg + "Will need to wait... Maximum reached: " + maxConnections + " connections allowed." + System.lineSeparator();
            msg = msg + describeInUse();
        }

        if (!msg.isEmpty()) {
            Log.warn(msg);
            // The report is sent only when the calling thread is itself a WarningThread.
            if (Thread.currentThread() instanceof WarningThread) {
                WarningThread.report("Too many DB connections open", msg, false);
            }
        }
    }

    /**
     * Lists every entry of inUse, including idle connections that were released, with its last
     * checkout time; sorting the whole strings orders the lines by thread name first.
     */
    public String describeInUse() {
        StringBuilder b = new StringBuilder().append(inUse.size()).append(" connections in use:").append(System.lineSeparator());
        SortedSet<String> sorted = new TreeSet<String>();
        for (PooledConnection pc : inUse) {
            Date date = new Date(pc.getCheckedOutAt());
            SimpleDateFormat fmt = createDateFormat();
            String s = "Thread \"" + pc.getThreadName() + "\" using \"" + pc.getId() + "\" since " + fmt.format(date);
            sorted.add(s);
        }
        for (String s : sorted) {
            b.append(s).append(System.lineSeparator());
        }
        return b.toString();
    }

    /**
     * Returns the set's own iterator rather than one over a copy.
     */
    public Iterator<PooledConnection> iterateInUse() {
        return inUse.iterator();
    }

    /**
     * If something is in our list of connections but it's closed, we'll take
     * it out.
     *
     * @return false if we took something out (so we can try again to use a
     * connection), true otherwise
     */
    private final boolean pruneClosed() {
        // Removes at most one entry per call and returns as soon as it does; a connection whose
        // isClosed throws is treated as closed, and neither case changes activeCount or closes
        // anything.
        Iterator<PooledConnection> it = inUse.iterator();
        while (it.hasNext()) {
            PooledConnection pc = it.next();
            try {
                if (pc.isClosed()) {
                    // It shouldn't be, but its here in the pool and its already closed.
                    Log.debug("SecConnectionPool \"" + alias + "\": closed Connection still in Pool will be removed: " + pc.getId());
                    it.remove();
                    return false;
                }
            } catch (SQLException e) {
                // Problem: remove Connection from Pool
                Log.error("SecConnectionPool \"" + alias + "\": Connection will be removed from Pool: " + pc.getId());
                it.remove();
                return false;
            }
        }

        return true;
    }

    /**
     * Unless the helper skips it, first runs the helper's version-table query on a new statement,
     * then applies the idle, age and check-counter limits in that order, and finally checks for
     * closure; it returns c only if every check passes, and otherwise returns null after
     * terminating or dropping the connection.
     */
    private final PooledConnection validateConnection(PooledConnection c, ConnectionHelper helper) {
        PooledConnection result = c;
        long s = System.nanoTime();
        if (!helper.isVersionCheckSkipped()) {
            try {
                // Verify connection-works check
                Statement stmt = c.createStatement();
                helper.checkVersionTable(stmt, "SecPKIDBVersion");
            } catch (SQLException e) {
                // in case of Exception, terminate, remove from pool and take a fresh one.
                result = null;
                Log.notice("Connection " + c + " failed after fetching from Pool and will no longer be used. Exception: " + e.getMessage());
            }
        }

        long end = System.nanoTime();
        // The nanosecond difference divided by 1,000,000 gives milliseconds.
        Log.trace("Checking for the presence of Version table took " + ((end - s) / (1000.0 * 1000.0)) + " miliseconds.");

        if (null != result) {
            long age = c.getAge();
            Log.trace("Connection " + c + " Age: " + age / 1000);
            int checkCounter = c.getCheckCounter();
            Log.trace("Connection " + c + " Check Counter: " + checkCounter);
            long idleTime = c.getIdleTime();
            Log.trace("Connection " + c + " Age Idle: " + idleTime);
            // Example: an idle time of 125000 ms gives 125 s, which exceeds a maxIdleTime of 120,
            // so the connection is terminated. There is no positive guard on maxIdleTime, so a
            // value of 0 terminates any connection idle for at least 1000 ms.
            if (idleTime > 0 && idleTime / 1000 > maxIdleTime) {
                try {
                    terminateConnection(" ( ageIdle = " + idleTime / 1000 + " Seconds)", c);
                } catch (SQLException e) {
                    result = null;
                    Log.error("ERROR: SecConnectionPool \"" + alias + "\": " + e.getMessage());
                }
                // The result is discarded whether or not termination succeeded.
                result = null;

            } else if (maxAge > 0 && age / 1000 > maxAge) {
                try {
                    terminateConnection(" ( age = " + age / 1000 + " Seconds)", c);
                } catch (SQLException e) {
                    result = null;
                    Log.error("ERROR: SecConnectionPool \"" + alias + "\": " + e.getMessage());
                }
                result = null;
            } else if (maxCheckCounter > 0 && checkCounter > maxCheckCounter) {
                try {
                    terminateConnection(" ( checkCounter = " + checkCounter + ")", c);
                } catch (SQLException e) {
                    result = null;
                    Log.info("ERROR: SecConnectionPool \"" + alias + "\": " + e.getMessage());
                }
                result = null;
            } else {
                try {
                    // An already closed connection is not passed to terminateConnection;
                    // activeCount is decremented here directly, and the entry stays in inUse until
                    // pruneClosed finds it.
                    if (result.isClosed()) {
                        Log.trace("SecConnectionPool \"" + alias + "\": remove from pool already closed Connection: " + c.getId());
                        activeCount--;
                        removedCount--;
                        return null;
                    }
                } catch (SQLException e) {
                    result = null;
                    Log.error("SecConnectionPool \"" + alias + "\": " + e.getMessage());
                }
            }
        } else {
            try {
                // Reached when the version query failed, so the connection is closed and removed
                // from inUse before the caller moves on to the next idle entry.
                terminateConnection("Checking for the presence of Version table failed.", c);
            } catch (SQLException e) {
                Log.error("ERROR: SecConnectionPool \"" + alias + "\": " + e.getMessage());
            }
        }

        return result;
    }

    /**
     * Uses the pool's own URL and credentials, lets the helper add its configured properties, and
     * grades the creation time: above 500 ms it logs a warning, above 150 ms info, above 50 ms a
     * notice, and otherwise nothing; for example, 200 ms is logged at info.
     */
    final Connection openConnection(ConnectionHelper helper) throws SQLException {
        long startTime = System.currentTimeMillis();
        PropertyUtil props = buildProperties(helper, this.user, this.password);
        helper.applyProperties(config, alias, props);
        Connection c = DriverManager.getConnection(url, props);

        long endTime = System.currentTimeMillis();
        long duration = endTime - startTime;

        Log.trace("SecConnectionPool \"" + alias + "\": Created the new connection \"" + c.toString() + "\" in " + duration + " milli seconds.");

        String opStr = "It took the JDBC driver " + duration + " milli seconds to create a new database connection.";
        if (duration > 500) {
            Log.warn(opStr);
        } else {
            if (duration > 150) {
                Log.info(opStr);
            } else if (duration > 50) {
                Log.notice(opStr);
            }
        }

        return c;
    }

    /**
     * Opens a connection under other credentials and a caller-given URL; it is not counted,
     * tracked or limited by the pool.
     */
    public Connection openConnectionAs(String url, ConnectionHelper helper, String userName, String userPass) throws SQLException {
        PropertyUtil props = buildProperties(helper, userName, userPass);
        helper.applyProperties(config, alias, props);

        Connection c = DriverManager.getConnection(url, props);

        Log.debug("SecConnectionPool \"" + alias + "\": Created a new connection for user '" + userName + "': " + c.toString());
        return c;
    }

    /**
     * For each of the name and password, a null value throws when the helper's hasUsername or
     * hasPassword returns false; when that call returns true, an empty value is sent instead and a
     * warning that includes the helper's description is logged.
     */
    private static PropertyUtil buildProperties(ConnectionHelper helper, String userName, String userPass) throws SQLException {
        PropertyUtil props = new PropertyUtil();

        // Username not given: use an empty one if the helper allows it
        if (null != userName) {
            props.setProperty("user", userName);
        } else {
            if (!helper.hasUsername()) {
                throw new SQLException("Database Username not set in properties.");
            }
            String msg = "Database Username not set in properties. Setting Username to an empty string.";
            msg += helper.describe();
            Log.warn(msg);
            props.setProperty("user", "");
        }

        // Password not given: use an empty one if the helper allows it
        if (null != userPass) {
            props.setProperty("password", userPass);
        } else {
            if (!helper.hasPassword()) {
                throw new SQLException("Database Password not set in properties.");
            }
            String msg = "Database Password not set in properties. Setting Password to an empty string.";
            msg += helper.describe();
            Log.warn(msg);
            props.setProperty("password", "");
        }

        return props;
    }

    /**
     * resetState runs first; a reusable connection is then rolled back and queued, and a rollback
     * exception propagates before the connection reaches the idle list. activeCount and inUse stay
     * unchanged because the connection still belongs to the pool.
     */
    public synchronized void releaseConnection(PooledConnection dbConnection) throws SQLException {
        dbConnection.resetState();
        if (dbConnection.isReusable()) {
            Log.trace("SecConnectionPool \"" + alias + "\": rollback pending statements before Return to pool Connection: " + dbConnection.getId());
            dbConnection.rollback();

            dbConnection.markReturned();
            // Keep this connection around for later re-use
            idleConnections.addLast(dbConnection);

            if (traceEnabled) {
                Date dt = new Date(System.currentTimeMillis());
                String info = traceLog.get(dbConnection.getId()) + "\nreturned " + dt;
                traceLog.put(dbConnection.getId(), info);
                Log.trace("SecConnectionPool \"" + alias + "\": Return to pool Connection: " + dbConnection.getId());
                Log.trace("SecConnectionPool \"" + alias + "\": Active Connection: Count: " + activeCount);
                logDbSessions();
                if (debugTrace) {
                    try {
                        throw new Exception("DEBUG Origin of Return to Pool");
                    } catch (Exception e) {
                        Log.error(e);
                    }
                }
            }
            // Wakes every waiter; each one re-runs its loop, one of them takes this connection,
            // and the others find the pool full again and wait.
            notifyAll();

        } else {
            // terminateConnection also frees the slot and notifies waiters.
            terminateConnection("Connection no longer reusable", dbConnection);
        }
    }

    public synchronized void terminateConnection(String reason, PooledConnection dbConnection) throws SQLException {
        Log.trace("SecConnectionPool \"" + alias + "\": Terminating Connection: " + dbConnection.getId() + " Reason: " + reason);
        inUse.remove(dbConnection);
        // The entry is removed and the count decremented before closing, so the slot is freed even
        // if the close below throws.
        activeCount--;

        if (traceEnabled) {
            Date dt = new Date(System.currentTimeMillis());
            String info = traceLog.get(dbConnection.getId()) + "\nreturned " + dt;
            traceLog.put(dbConnection.getId(), info);
            Log.trace("SecConnectionPool \"" + alias + "\": Active Connection: Count: " + activeCount);
            logDbSessions();
            if (debugTrace) {
                try {
                    throw new Exception("DEBUG Origin of Terminating");
                } catch (Exception e) {
                    Log.error(e);
                }
            }
        }

        // The config must return a non-null type here; only types starting with "db2" get a
        // rollback before close.
        String dBType = config.getDbType(alias);
        try {
            if (!dBType.isEmpty() && dBType.startsWith("db2")) {
                dbConnection.rollback();
            }
        } finally {
            // The finally block closes the physical connection even when the db2 rollback throws.
            dbConnection.getConnection().close();
        }
        notifyAll();
    }

    /**
     * Runs only for the "oracle" type with a configured trace user: it opens a separate connection
     * on the pool URL with the trace credentials, counts the v$session rows for the pool user in
     * upper case, and always closes that connection. The wrapper is not added to inUse or counted,
     * and errors go to the trace log only.
     */
    private final void logDbSessions() {
        String dBType = config.getDbType(alias);
        if (!dBType.isEmpty() && dBType.equals("oracle")) { // adds oracle specific Tracing
            String traceUser = config.getTraceUser(alias);
            if (!traceUser.isEmpty()) {
                String tracePassword = config.getTracePassword(alias);
                String statement = "select count(*) from v$session where username = ?";
                try {
                    PropertyUtil props = new PropertyUtil();
                    props.setProperty("user", traceUser);
                    props.setProperty("password", tracePassword);
                    Connection c = DriverManager.getConnection(url, props);
                    try {
                        PooledConnection p = new PooledConnection(c, this, connectionCount, true);
                        PreparedStatement pStmt = p.prepareStatement(statement);
                        pStmt.setString(1, user.toUpperCase());
                        ResultSet rs = pStmt.executeQuery();
                        if (rs.next()) {
                            int i = rs.getInt(1);
                            Log.trace("Database reports " + i + " Connections for User \"" + user + "\".");
                        }
                    } finally {
                        c.close();
                    }
                } catch (SQLException e) {
                    Log.trace("*** Pool Tracing Error *** with Statement \"" + statement + "\" and User \"" + traceUser + "\".");
                }
            }
        }
    }

    /**
     * On failure the connection is only marked non-reusable and the error rethrown; a later
     * releaseConnection then terminates it instead of queuing it, and this method itself leaves
     * the lists and counters unchanged.
     */
    public synchronized void rollbackConnection(PooledConnection dbConnection) throws SQLException {
        try {
            dbConnection.getConnection().rollback();
        } catch (SQLException e) {
            // get rid of reference to this instance. A new one
            // will be created instead.
            dbConnection.setReusable(false);
            // The failed connection is given up before the exception is rethrown to the caller;
            // its slot is freed when it is terminated.
            if (traceEnabled) {
                Log.trace("SecConnectionPool \"" + alias + "\": Error in rollback Connection " + dbConnection.getId());
                Log.trace("SecConnectionPool \"" + alias + "\": Active Connections: " + activeCount);
            }
            throw e;
        }
    }

    /**
     * Counter that is decreased when an already closed connection is removed
     * from the pool.
     */
    public int getRemovedCount() {
        return removedCount;
    }

    /**
     * Enables tracing of fetched, created and returned connections.
     */
    public void enableTrace() {
        this.traceEnabled = true;
    }

    /**
     * HashMap.toString gives the form {id=text, ...}, with entries in no fixed order.
     */
    public String getTraceLog() {
        return traceLog.toString();
    }

    public boolean isTraceEnabled() {
        return traceEnabled;
    }

    /**
     * Pattern gives day.month.year with a 24-hour time; a new formatter is built on each call.
     */
    private static SimpleDateFormat createDateFormat() {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    }

    public int getMaxConnections() {
        return maxConnections;
    }

    public int getActiveCount() {
        return activeCount;
    }

    public int getPendingRequests() {
        return pendingRequests;
    }
}
