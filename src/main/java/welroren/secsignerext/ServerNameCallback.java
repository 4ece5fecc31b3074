package welroren.secsignerext;

/**
 * Told by a TLS server the host name that a client names in its ClientHello (SNI).
 */
public interface ServerNameCallback {

  /**
   * @param hostname the requested host name
   * @param data the received handshake data that carried the ClientHello
   */
  void onServerName(String hostname, byte[] data);
}
