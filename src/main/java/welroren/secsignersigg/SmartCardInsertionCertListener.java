package welroren.secsignersigg;

/**
 * Receives the certificates read from a card inserted.
 */
public interface SmartCardInsertionCertListener {

  /** The encoded certificates; null for those not read. */
  void smartCardInsertedCert(byte[] signatureCert, byte[] authCert, byte[] decryptCert);
}
