package welroren.secsignerext;

import java.net.ServerSocket;

/**
 * Reports the server sockets the process listens on.
 */
public final class SocketRegistry {

  private SocketRegistry() {
  }

  public static void register(ServerSocket socket, String name) {
    Log.info("Server socket '" + name + "' listens on " + socket.getLocalSocketAddress() + ".");
  }
}
