package welroren.secsignerext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import welroren.secsignersigg.RequestFactory;

/**
 * Receives the incoming HTTP socket and sends it to the next instance.
 */
public class HttpConnection extends UserSession implements WebRequest {

  protected static long connectionCounter = 0;
  private HttpServer server;
  private boolean closed;
  private long requestCount;
  private long requestStartTime;
  private HttpRequest currentRequest;
  protected String connectionName; // Conn-(number)

  /**
   * Create use session instance from given socket
   */
  public HttpConnection(HttpServer server, Socket socket) {

    super(socket, null);

    this.server = server;

    // The static counter is read and incremented without a lock, so connection names depend on
    // construction not running concurrently.
    this.connectionName = "Conn-" + connectionCounter++;
    this.setName(server.getName() + ">" + getConnectionName());

    // The check runs after the increment. Once the counter would reach Long.MAX_VALUE, names
    // restart at "Conn-0", so names are not unique over the whole process lifetime.
    if (connectionCounter + 1 == Long.MAX_VALUE) {
      Log.info("Reset counter of processed requests due to long domain range exceeding.");
      connectionCounter = 0;
    }
  } // constructor

  @Override
  public void run() {

    InputStream inputStream = null;

    try {
      Socket clientSocket = this.socket;
      RequestContext rCtx;
      InetAddress clientAddress = this.getClientAddress();
      inputStream = getSocketInputStream();

      rCtx = RequestContext.getInstance();

      // One iteration per request on a kept-alive socket. The loop ends on a closed socket, a
      // closed input or output, or a request with no further active request.
      for (requestCount = 0; ; requestCount++) {

        Log.verbose("Expecting " + requestCount + ". HTTP request from '" + clientAddress
            + "' from port " + clientSocket.getPort());
        // Record the start time, used by the connection monitor for the read header timeout.
        requestStartTime = System.currentTimeMillis();
        prepareSocket(this.socket);

        // Reads the next request and sets it as the current one. The request knows which connection
        // instance it uses.

        HttpRequest request = createRequest();

        // If the client has shut down its input, the unused request is released and no read is
        // attempted.
        if (isInputShutdown()) {
          request.close();
          return;
        }

        // The request is current while its header is read, so that the monitor's header timeout
        // applies to it.
        currentRequest = request;
        request.readRequest(inputStream);

        if (isClosedOrOutputShutdown()) {
          request.close();
          Log.warning("The webserver socket has been closed or the output has been shutdown before the request could be processed.");
          return;
        }

        // Make the newly read request the current request of this connection
        currentRequest = RequestFactory.createRequest(request);

        // A refused client gets a 403 and does not reach beginRequest or processRequest.
        if (!rCtx.isAccessAllowed(clientAddress)) {
          // requests from this address are refused while in maintenance mode
          currentRequest.sendError(
              403,
              "This server is in maintenance mode.",
              null,
              true);
        } else {
          rCtx.beginRequest();

          if (currentRequest instanceof RequestCodeResolver) {
            rCtx.register(RequestCodeResolver.class, (RequestCodeResolver) currentRequest);
            rCtx.register(UserSession.class, this);
          }

          // Process the request ...
          currentRequest.logRequestStart();

          currentRequest.processRequest();
          currentRequest.logRequestEnd();
        }

        if (isClosedOrOutputShutdown()) {
          Log.info("Socket has been closed or the output was shutdown.");
          break;
        }

        if (!currentRequest.hasActiveRequest()) {
          Log.verbose("The web server connection shall be closed.");
          break;
        }
        // The request is released only when the loop continues. After a break, close() in finally
        // releases it.
        currentRequest.close();
      } // for
    } catch (Exception e) {

      // WorkflowException code 423 and "Connection reset" are treated as a normal client-side
      // close. Other errors are logged only if this connection was not closed on purpose.
      if ((e instanceof WorkflowException ? ((WorkflowException) e).getErrorCode() : -1)
          == 423
          || StringUtil.contains(e.getMessage(), "Connection reset")) {
        Log.verbose("HTTP socket closed by client: " + e.getMessage());
      } else if (!this.closed) {
        Log.warning(e.getMessage());
        Log.exception(e);
      }
    } finally {
      if (inputStream != null) {
        try {

          inputStream.close();
        } catch (IOException e) {
          Log.exceptionWithContext(e, "Error when closing socket stream.");
        }
      }

      // Always runs, so every exit path closes the socket and releases the current request.
      close();
    }
  }

  protected HttpRequest createRequest() {
    return new HttpRequest(this);
  }

  /**
   * Closes the HTTP connection.
   */
  public synchronized final void close() {
    // The socket is closed at most once. Later calls still close currentRequest and clear server,
    // so getServer() returns null after any close().
    if (!this.closed) {
      this.closed = true;

      if (!isClosedOrOutputShutdown()) {
        try {
          this.socket.close();
          Log.verbose("Closed the HTTP server connection socket of connection " + getConnectionName() + ".");
        } catch (Exception e) {
          Log.warning("Could not close the HTTP server connection socket: " + e.getMessage());
          Log.exception(e);
        }
      }
    }

    if (currentRequest != null) {
      Log.verbose("Close webserver connection " + getConnectionName() + " request " + getRequestCount()
          + ".");
      currentRequest.close();
    }

    server = null;
  }

  final void write(byte[] data) throws IOException {
    write(data, true);
  }

  /**
   * Writes the byte array directly to the output stream.
   *
   * @see #write(byte[])
   */
  @SuppressWarnings("resource")
  final void write(byte[] data, boolean flush) throws IOException {
    OutputStream os = getSocketOutputStream();
    // A null array writes nothing but still flushes when flush is true.
    if (data != null) {
      os.write(data);
    }
    if (flush) {
      os.flush();
    }
  }

  public boolean isClosed() {
    return closed;
  }

  protected HttpServer getServer() {
    return server;
  }

  public HttpRequest getCurrentRequest() {
    return currentRequest;
  }

  public String getConnectionName() {
    return connectionName;
  }

  public long getRequestCount() {
    return this.requestCount;
  }

  final long getRequestStartTime() {
    return requestStartTime;
  }

  @Override
  @SuppressWarnings("resource")
  protected OutputStream getSocketOutputStream() throws IOException {
    return super.getSocketOutputStream();
  }

  public boolean isRequestPending() {
    // The monitor uses this flag to decide whether the header read timeout applies.
    return  currentRequest != null && currentRequest.isNotSent();
  }
} // class HttpConnection
