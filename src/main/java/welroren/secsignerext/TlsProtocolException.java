package welroren.secsignerext;

import java.io.IOException;

/**
 * Malformed TLS data: a record or handshake message that cannot be read, a record that fails its
 * integrity check, or a fatal alert from the peer.
 */
public class TlsProtocolException extends IOException {

  private static final long serialVersionUID = 1L;

  public TlsProtocolException(String message) {
    super(message);
  }
}
