package welroren.secsignerext;

/**
 * Holds the certificates of a key, e.g. for TLS client authentication.
 */
public interface CertificateSource {

  CertificateHolder[] getCertificates() throws SignException;

  /** Whether the key is an EC key (ECDSA). */
  boolean isEcdsaCertificate() throws SignException;
}
