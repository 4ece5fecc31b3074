package welroren.secsignerext;

import java.io.IOException;

/**
 * Decides whether a server certificate chain is accepted for a secure connection.
 */
public interface CertificateValidator {

  /**
   * Returns when the chain is accepted.
   *
   * @param chain the server's certificate chain, the server's own certificate first
   * @param serverName the host name the connection was made to
   * @throws IOException if the chain is refused
   */
  void validate(CertificateHolder[] chain, String serverName) throws IOException;
}
