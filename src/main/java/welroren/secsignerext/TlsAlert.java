package welroren.secsignerext;

/**
 * TLS alert messages (content type 21).
 */
public final class TlsAlert {

  private TlsAlert() {
  }

  /**
   * The alert message body.
   * @param description the alert description, e.g. 40 handshake_failure
   * @param level 1 warning, 2 fatal
   */
  public static byte[] create(int description, int level) {
    return new byte[] {(byte) level, (byte) description};
  }
}
