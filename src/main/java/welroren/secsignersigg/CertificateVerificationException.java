package welroren.secsignersigg;

/**
 * A certificate of an attestation statement that cannot be verified.
 */
public class CertificateVerificationException extends Exception {

  private static final long serialVersionUID = 1L;
}
