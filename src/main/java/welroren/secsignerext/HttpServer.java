package welroren.secsignerext;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * Thread for listening a port. Handles incoming HTTP request-connections and forwards
 * them to a HTTPRequest- instance.
 */
public class HttpServer extends Thread {

  // Properties

  private String bindAddress;
  private int port;
  private ServerSocket server;
  private HashSet<HttpConnection> connections;
  private ConnectionMonitor connectionMonitor;
  /**
   * Max limit of HTTP connections. A value of <= 0 means no limit.
   */
  private int maxConnections;
  /**
   * The maximum time a socket waits for reading the HTTP headers.
   */
  private int readHeaderTimeout;
  /**
   * The time period in milliseconds the connection monitor waits between two monitoring runs.
   */
  private int connectionMonitorWait;

  /**
   * Constructor validating and initialising the values for this WebServer
   */
  public HttpServer(boolean useSSL) throws WorkflowException {
    this(useSSL, true);
  }

  protected HttpServer(boolean useSSL, boolean isDaemon) throws WorkflowException {
    // Daemon state must be set before the thread starts. The public constructor passes true, so a
    // running server alone does not keep the JVM alive.
    this.setDaemon(isDaemon);
    this.setPriority(Thread.MIN_PRIORITY);
    this.setName("HTTPd-" + ThreadNames.idOf(this) + ">" + ThreadNames.current());

    // The getX(config) hooks below are overridable and run inside this constructor, so an override
    // runs before the subclass's own fields are initialised and must not depend on them.
    PoolSettings config = getConfig();

    this.connections = new HashSet<HttpConnection>();
    this.maxConnections = getMaxConnections(config);
    this.readHeaderTimeout = getReadHeaderTimeout(config);
    // Milliseconds between two connection monitor runs.
    this.connectionMonitorWait = 5 * 1000; // 5 seconds

    Log.info(getServerName()+ ": maximalAllowedConnections=" + maxConnections);
    Log.info(getServerName()+ ": readHeaderTimeout=" + readHeaderTimeout);
    Log.info(getServerName()+ ": connectionMonitorWait=" + connectionMonitorWait);

    this.port = this.getPort(config);

    Log.info(getServerName()+ ": port=" + port);
    // bind to server socket
    this.bind(port, useSSL);
  } // constructor

  /**
   * @see #startServer()
   */
  @Override
  synchronized public void start() {
    // Routes Thread.start() through startServer(), which starts the monitor first and then calls
    // super.start() exactly once.
    startServer();
  }

  /**
   * Synchronized method: Starts this web server
   */
  synchronized public void startServer() {
    Log.info(getName()+ ": Starting the "+getServerName()+" connection monitor.");
    // The monitor is created before the accept thread starts because run() calls
    // connectionMonitor.checkConnections() in its error path and needs a non-null monitor.
    this.connectionMonitor = this.new ConnectionMonitor();
    this.connectionMonitor.setName(
        "ConnectionMonitor-" + ThreadNames.idOf(connectionMonitor) + ">" + ThreadNames.current());
    this.connectionMonitor.setDaemon(true);
    this.connectionMonitor.start();

    // Starts the accept loop in run(). This is the only call that reaches Thread.start() for this
    // instance.
    super.start();

    // output the success message to the terminal
    try {
      // The hostname lookup is only for the banner. A lookup failure is logged and does not stop
      // the already started server.
      String hostName = InetAddress.getLocalHost().getHostName();

      Log.info(
          "\n" + "===============================================================================\n"
              + "\n" + "    " + getServerName(
              ) + " started successfully at " + (isSecure() ? "https" : "http") + "://" + hostName
              + ":" + port + "\n" + "    bound to " + (bindAddress == null
              ? "ALL"
              : bindAddress) + " server interfaces on port " + port + "\n"
              + "\n" + "===============================================================================\n");
    } catch (Exception e) {
      Log.exception(e);
    }

  } // startServer

  /**
   * Returns TRUE if the connection shall be secured with SSL.
   */
  protected boolean isSecure() {
    return false;
  }

  /**
   * Is run when the web server is started and accepts new sockets in a permanent loop.
   */
  @SuppressWarnings("unused")
  @Override
  final public void run() {
    Log.info("The web server is listening.");

    // The loop never exits. Every failure is logged, the socket is closed and accepting continues.
    while (true) { // one WebServer for all Socket connections
      // call Server.accept for new socket connections
      Socket socket = null;
      try {
        socket = this.acceptSocket(isSecure());

        InetAddress addr = socket.getInetAddress();
        Log.debug("Incoming HTTP request from host address '" + addr.getHostAddress() + "' from port "
            + socket.getPort() + ".");

        // Throws when the limit is exceeded. The catch below then closes the freshly accepted
        // socket, so the client is dropped before a connection object exists.
        this.checkBusy();

        HttpConnection connection;
        connection = this.createConnection(socket);

        // to track the state of each connection in one set
        synchronized (this.connections) {
          this.connections.add(connection);
        }

        // start the thread: connection.run() handles the connection
        connection.start();
      } catch (Exception e) {
        Log.error("The web server could not accept a connection: " + e.getMessage());
        Log.exception(e);

        if (null != socket) {
          try {
            socket.close();
          } catch (IOException e1) {
            Log.warning(
                "The web server could not close the socket which has caused an exception in accept(): "
                    + e1.getMessage());
            Log.exception(e1);
          }
        }

        // Purges closed and timed-out connections on the accept thread as well, so a full set can
        // free slots without waiting for the next monitor run.
        connectionMonitor.checkConnections();

        // wait 10 ms
        try {
          // Short pause so that repeated accept failures do not turn into a busy loop.
          Thread.sleep(10);
        } catch (InterruptedException e1) {
          Log.warning(
              "Interrupted while waiting before the next web server socket accept: " + e1.getMessage());
        }

      } // catch exception in accept
    } // while accepting
  } // run

  /**
   * Create a new Server object, and binding adresses
   */
  protected void bind(int port, boolean useSSL) throws WorkflowException {

    // When bindAddress is null, the socket listens on all interfaces. A backlog of 0 makes
    // ServerSocket use its default queue length.
    try {

      // The user may specify the address the HTTPd binds to:
      bindAddress = this.getBindAddress(getConfig());
      if (bindAddress == null) {
        this.server = new ServerSocket(port);
      } else {
        this.server = new ServerSocket(port, 0, InetAddress.getByName(bindAddress));
      }

      SocketRegistry.register(this.server, getServerName());
    } catch (Exception e) {
      throw new WorkflowException("Could not start the web server : " + e.getMessage());
    } // catch (try new Server)
  } // bind

  /**
   * Provides the server's client socket for a {@link HttpConnection}.
   *
   * @param useSSL force the use of TLS/SSL for the installation of a webserver, see {@link
   * #isSecure()}.
   * @return The client socket.
   */
  protected Socket acceptSocket(boolean useSSL) throws IOException {
    // Blocks until a client connects. Subclasses can override this to supply their own socket for
    // the useSSL case.
    return this.server.accept();
  }

  /**
   * Creates a new connection-object
   */
  protected HttpConnection createConnection(Socket socket) {
    Log.trace("Create new WebServer-connection-object (current active connections: "
        + getConnectionCount() + ")");
    return new HttpConnection(this, socket);
  }

  /**
   * Get current web server connection count
   */
  protected int getConnectionCount() {
    return this.connections.size();
  }

  /**
   * Get web server connections
   */
  protected Iterator<HttpConnection> getConnections() {
    return this.connections.iterator();
  }

  /**
   * Checks if the web server is flooded with new connection attempts.
   */
  protected void checkBusy() throws SocketException {
    // Check if max connections not exceeded
    int connectionCount = getConnectionCount();
    // A connection is refused only when the tracked count already exceeds the limit. With
    // maxConnections = 10, the 11th connection is still accepted and the 12th is refused. The set
    // also keeps closed connections until the monitor removes them, so they still count.
    if (maxConnections > 0 && connectionCount > maxConnections) {
      String error = "Webserver is busy. Number of current open connections (" + connectionCount
          + ") exceeds the allowed maximum of " + maxConnections
          + " connections. Will terminate the new connection.";
      throw new SocketException(error);
    }
  }

  /**
   * Provides the web server's config.
   *
   * @return the config
   */
  protected static PoolSettings getConfig() {
    return RequestContext.getInstance().getSettings();
  }
  /**
   * Get max HTTP connection limit from the given config.
   */
  protected int getMaxConnections(PoolSettings config) {
    return config.getMaxConnections();
  }

  /**
   * Get the read header timeout of the keep-alive connection from the given config.
   */
  protected int getReadHeaderTimeout(PoolSettings config) {
    return config.getReadHeaderTimeout();
  }

  /**
   * Get the port of the server interface from the given config. Is called when the server is
   * (re-)started.
   */
  protected int getPort(PoolSettings config) {
    return config.getPort();
  }

  /**
   * Gets the IP address of the server from the given config. Is called when the server is
   * (re-)started.
   */
  protected String getBindAddress(PoolSettings config) {
    return config.getBindAddress();
  }

  /**
   * Return the server name string
   */
  public String getServerName() {
    return "WebServer";
  }

  /**
   * Loads a HTTP response file resource from several different places: the custom layout, the
   * root of the web server or the server's built-in resources.
   *
   * @param file the path to and of the file. '/' at the beginning is ignored.
   * @param requestMandantId is used to load a custom template requested by the user's mandantId
   * @param throwException true will throw an Exception if the requested resource cannot be
   * addressed
   * @return the byte (content) of the file, plus the byte's origin. Will return null if the file
   * does not exist and throwException is set to false.
   * @throws IOException if the file does not exist and throwException is set to true, or if there
   * is no access permission to read file content.
   * @see #loadFileFromSources(String, Long, boolean, boolean)
   */
  public static HttpResponse loadFile(String file, Long requestMandantId, boolean throwException)
      throws IOException {

    // Always applies the "www/secsignid/" prefix for the built-in resources.
    return loadFileFromSources(file, requestMandantId, throwException, true);
  }

  /**
   * Tries to load files from (currently) three different locations (see {@link
   * #loadFileFromSources(String, Long, boolean, boolean)}.
   *
   * @param filesForLoad the list of files for load, note that the content of each file might be not
   * located in the server's root or in the built-in resources.
   * @param wwwPrefix files are searched in the "www/secsignid/..." folder of the built-in
   * resources if true.
   * @param requestMandantId see {@link #loadFile(String, Long, boolean)}.
   * @return the list of the existing files.
   * @throws IOException if a file cannot be addressed.
   */
  public static List<HttpResponse> loadFiles(Long requestMandantId, boolean wwwPrefix,
      String... filesForLoad) throws IOException {

    // Files that cannot be found are skipped (throwException is false), so the result can be
    // shorter than the input or empty.
    List<HttpResponse> existingResponses = new ArrayList<>(filesForLoad.length);

    for (String file : filesForLoad) {
      HttpResponse loadedFile = loadFileFromSources(file, requestMandantId, false, wwwPrefix);
      if (loadedFile != null) {
        existingResponses.add(loadedFile);
      }
    }

    return existingResponses;
  }

  /**
   * @see #loadFile(String, Long, boolean)
   */
  private static HttpResponse loadFileFromSources(String file, Long requestMandantId,
      boolean throwException, boolean wwwPrefix) throws IOException {

    // Sources are tried in a fixed order: custom layout, server root, built-in resources. The
    // first non-null result wins.
    Objects.requireNonNull(file, "Requested HTTP file name is null");

    // Only one leading '/' is removed. For example, "//a.css" becomes "/a.css".
    if (file.startsWith("/")) { // a leading '/' is ignored
      file = file.substring(1);
    }

    HttpResponse loadedResource;

    loadedResource = loadFromLayout(file, requestMandantId);
    if (loadedResource != null) {
      return loadedResource;
    }

    loadedResource = loadFromRoot(file);
    if (loadedResource != null) {
      return loadedResource;
    }

    // With wwwPrefix, "app.css" is looked up as "www/secsignid/app.css".
    String resourceName = wwwPrefix ? "www/secsignid/" + file : file;

    Log.verbose("Load file '" + resourceName + "' from 'Server JAR'.");
    loadedResource = RequestContext.getInstance().getResourceLoader().loadResource(resourceName);

    // throwException only matters at this last step. The earlier sources return null when they do
    // not find the file.
    if (loadedResource == null && throwException) {
      throw new IOException("Requested file '" + file + "' does not exist in the server's JAR.");
    }

    return loadedResource;
  }

  /**
   * Try to load file from the custom layout.
   *
   * @see #loadFileFromSources(String, Long, boolean, boolean)
   */
  private static HttpResponse loadFromLayout(String file, Long requestMandantId) {

    HttpResponse loadedResource;

    RequestContext rCtx = RequestContext.getInstance();

    EMailTextProvider eMailTextProvider;

    // A layout is consulted only for a non-null mandant id whose text provider has a custom
    // layout. If the layout lacks the file, its null result lets the lookup fall through to the
    // server root.
    if (requestMandantId != null) {
      eMailTextProvider = rCtx.getTextProvider(requestMandantId);

      if (eMailTextProvider.hasCustomLayout()) {
        Log.verbose("Load file '" + file + "' from 'Custom Layout ZIP'.");
        loadedResource = eMailTextProvider.getCustomLayout().getFile(file);
        return loadedResource;
      }
    }

    return null;
  }

  /**
   * Allows finding files only if they are located in the directory of this project or in one of its
   * child directories.
   *
   * @param file is the path to a file, relative or absolute.
   * @throws WorkflowException if the file is not located in the server root directory.
   */
  public static boolean isWithinServerRoot(String file) throws WorkflowException {

    // I hope this is OS and WinXP/Win7 compatible
    Path filePath = Paths.get(new File(file).getAbsoluteFile().toURI()).normalize();

    // The check is against the process working directory, not the configured server root.
    String serverRoot = System.getProperty("user.dir");
    Path serverRootPath = Paths.get(new File(serverRoot).getAbsoluteFile().toURI()).normalize();

    // normalize() resolves "..", so a path like "../x" is compared in its resolved form. This
    // method either returns true or throws, and never returns false.
    if (!filePath.startsWith(serverRootPath)) {
      Log.error("Requested file '" + filePath + "' is not a child of server root path.");
      throw new WorkflowException(
          "Requested file '" + file + "' cannot be loaded due to violated permissions");
    }

    return true;
  }

  /**
   * Loads the file from the root directory as a resource (to be accessible by the server's class
   * loader).
   *
   * @see #loadFileFromSources(String, Long, boolean, boolean)
   */
  protected static HttpResponse loadFromRoot(String file) throws IOException {

    Path fileLoc = resolveFromRoot(file);

    if (fileLoc != null) {
      File loaded = fileLoc.toFile();

      // resolveFromRoot also returns existing directories. Those are rejected here and yield null.
      if (loaded.exists() && loaded.isFile()) {
        return new HttpResponse(
            FileIO.readBytes(loaded),
            loaded.lastModified(),
            null,
            file,
            null, null);
      }
    }

    return null;
  }

  /** @return the loaded resource's path and null if not found or an exception has occurred. */
  protected static Path resolveFromRoot(String file) {
    // Load from the server's root.

    if (!RequestContext.getInstance().getSettings().isServerRootEnabled()) {
      return null;
    }

    String serverRoot = RequestContext.getInstance().getSettings().getServerRoot();

    // If the server root was not configured.
    if (serverRoot == null) {
      return null;
    }

    // The root and the file name are joined without a separator, so the configured root must end
    // with one. For example, "/srv/www/" + "a.html" gives "/srv/www/a.html", but "/srv/www" +
    // "a.html" gives "/srv/wwwa.html", which fails the containment check below.
    File loaded = new File(serverRoot + file);

    // I hope this is cross-OS
    Path loadedPath = Paths.get(loaded.getAbsoluteFile().toURI()).normalize();
    Path serverRootPath = Paths.get(new File(serverRoot).getAbsoluteFile().toURI()).normalize();
    // Path.startsWith compares whole name elements, so "/srv/wwwx" does not count as being inside
    // "/srv/www".
    if (!loadedPath.startsWith(serverRootPath)) {
      Log.error("Requested file '" + loadedPath + "' is not a child of server root path '"
          + serverRootPath + "'.");
      return null;
    }


    if (loaded.exists()) {
      return loadedPath;
    } else {
      Log.warning("Requested file '" + file + "' does not exist in server priority root: '" + serverRootPath + "'.");
      return null;
    }
  }

  /**
   * Regularly checks for an unwanted expiration of the socket connection (and definitely closes
   * unwanted connections!).
   */
  private class ConnectionMonitor extends Thread {

    @SuppressWarnings("synthetic-access")
    @Override
    public void run() {
      boolean monitorConnections = true;
      while (monitorConnections) {
        try {
          sleep(connectionMonitorWait);
        } catch (InterruptedException e) {
          Log.verbose("Webserver connection monitor thread has been interrupted.");
          // An interrupt is the only way this loop ends.
          monitorConnections = false;
        }

        if (monitorConnections) {
          checkConnections();
        }
      } // while

    } // run

    /**
     * Loops over all HTTP connections and closes the unwanted ones.
     */
    @SuppressWarnings("synthetic-access")
    private final void checkConnections() {
      try {
        long currentTime = System.currentTimeMillis();

        // The accept loop adds to this set while holding this same lock, so an add cannot
        // interleave with an iteration here.
        synchronized (connections) {
          Iterator<HttpConnection> i = connections.iterator();
          while (i.hasNext()) {
            HttpConnection connection = i.next();

            if (connection == null) {
              continue;
            }

            // A closed connection is removed from the set here, so it stops counting against
            // maxConnections.
            if (connection.isClosed() || connection.isClosedOrOutputShutdown()) {
              connection.close();
              i.remove();
              continue;
            }

            // The header timeout applies only while a request is pending and readHeaderTimeout >
            // 0. For example, with a timeout of 30000 ms and a start at t, the connection is
            // closed on the first run after t + 30000.
            if (connection.isRequestPending() && readHeaderTimeout > 0) {

              // check pending requested header
              // If the request is currently being sent,
              // also see the pending state. To do this we
              // also need the request objects request
              // start time

              long requestStartTime = connection.getRequestStartTime();

              // remove the connection, when a timeout is reached
              if (currentTime - readHeaderTimeout > requestStartTime) {
                Log.verbose("Closing the socket of connection " + connection.getConnectionName()
                    + " since no more requests are read and the read timeout of "
                    + readHeaderTimeout + " ms has been reached.");
                connection.close();
                i.remove();
                continue;
              } else {
                Log.verbose("Connection " + connection.getConnectionName()
                    + " is reading header of request " + connection.getRequestCount() + ".");
              }
            }
          } // while
        } // synchronized

      } catch (ConcurrentModificationException e) {
        Log.verbose(
            "Webserver connection monitor run interrupted by a concurrent modification of the connection set: "
                + e.getMessage());
      } catch (Exception e) {
        Log.error("Webserver connection monitor exception: " + e.getMessage());
        Log.exception(e);
      }
    } // checkConnections
  } // ConnectionMonitor class

} // HttpServer
