package welroren.http;

/**
 * A TCP host name and port, such as a web proxy's.
 */
public class TCPHostPort {

  private final String hostName;
  private final int port;

  public TCPHostPort(String hostName, int port) {
    this.hostName = hostName;
    this.port = port;
  }

  public String getHostName() {
    return hostName;
  }

  public int getPort() {
    return port;
  }

  @Override
  public String toString() {
    return hostName + ":" + port;
  }
}
