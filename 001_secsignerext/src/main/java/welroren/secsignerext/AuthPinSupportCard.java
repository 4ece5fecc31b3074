package welroren.secsignerext;

/**
 * A card with an authentication key and its certificate.
 */
public interface AuthPinSupportCard {

  /** The authentication certificate, DER encoded. */
  byte[] readAuthCertificate() throws CardStatusException, WorkflowException;

  /** The authentication signature over the data. */
  byte[] decipherData(byte[] data) throws CardStatusException, WorkflowException;
}
