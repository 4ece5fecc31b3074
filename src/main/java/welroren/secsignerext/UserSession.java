package welroren.secsignerext;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * A thread that serves one client socket.
 */
public class UserSession extends Thread {

  protected final Socket socket;

  /**
   * @param name the thread name; null keeps the default one
   */
  public UserSession(Socket socket, String name) {
    this.socket = socket;
    if (name != null) {
      setName(name);
    }
  }

  /** Reports a warning about the server's state to the operators (the log). */
  public static void warn(String title, String text, boolean severe) {
    String message = title + ": " + text;
    if (severe) {
      Log.error(message);
    } else {
      Log.warning(message);
    }
  }

  /** Prepares the socket before a request is read from it. */
  protected void prepareSocket(Socket socket) throws SocketException {
    socket.setTcpNoDelay(true);
    socket.setKeepAlive(true);
  }

  public InetAddress getClientAddress() {
    return socket.getInetAddress();
  }

  public InetAddress getLocalAddress() {
    return socket.getLocalAddress();
  }

  /** A buffered stream of the socket's input; the caller keeps it for all requests. */
  protected InputStream getSocketInputStream() throws IOException {
    return new BufferedInputStream(socket.getInputStream());
  }

  protected OutputStream getSocketOutputStream() throws IOException {
    return socket.getOutputStream();
  }

  public boolean isInputShutdown() {
    return socket.isInputShutdown();
  }

  public boolean isClosedOrOutputShutdown() {
    return socket.isClosed() || socket.isOutputShutdown();
  }
}
