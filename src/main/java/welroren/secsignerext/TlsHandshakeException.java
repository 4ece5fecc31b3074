package welroren.secsignerext;

import java.io.IOException;

/**
 * A TLS handshake that cannot go on: a message out of order, a failed check or a missing key.
 */
public class TlsHandshakeException extends IOException {

  private static final long serialVersionUID = 1L;

  public TlsHandshakeException(String message) {
    super(message);
  }
}
