package welroren.secsignersigg;

/**
 * An attestation statement that cannot be verified.
 */
public class AttestationException extends Exception {

  private static final long serialVersionUID = 1L;
}
