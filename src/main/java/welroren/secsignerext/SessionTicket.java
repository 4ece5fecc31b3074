package welroren.secsignerext;

/**
 * A TLS 1.3 session ticket that a server issued: the ticket bytes, the pre-shared key a client
 * that presents it resumes with, the cipher suite and the client's certificates.
 */
public class SessionTicket {

  private final byte[] ticket;
  private final byte[] secret;
  private final int cipherSuite;
  private final CertificateHolder[] peerCertificates;

  public SessionTicket(byte[] ticket, byte[] secret, int cipherSuite,
      CertificateHolder[] peerCertificates) {
    this.ticket = ticket;
    this.secret = secret;
    this.cipherSuite = cipherSuite;
    this.peerCertificates = peerCertificates;
  }

  public byte[] getTicket() {
    return ticket;
  }

  public byte[] getSecret() {
    return secret;
  }

  public int getCipherSuite() {
    return cipherSuite;
  }

  public CertificateHolder[] getPeerCertificates() {
    return peerCertificates;
  }
}
