package welroren.secsignerext;

/**
 * Follows a sign unit signing a batch of requests.
 */
public interface SignProgressListener {

  void onSigningStart(SignUnit unit);

  /** The certificates to choose from; the choice goes to the unit's onCertSelection. */
  void onCertificatesAvailable(CertSelection[] certificates);

  void onPinRequired(boolean required);

  /** The request (counted from 1) being signed. */
  void onProgress(int request);
}
