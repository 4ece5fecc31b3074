package welroren.secsignerext;

/**
 * Signs with the authentication key, e.g. for TLS client authentication.
 */
public interface DocumentSigner {

  /**
   * @param data the data to sign
   * @param md5Sha1Data further data for the signature (TLS 1.0/1.1)
   * @param forceAuth asks for the PIN even if it was entered before
   */
  byte[] signWithAuthKey(byte[] data, byte[] md5Sha1Data, Digest digest, boolean usePss, boolean forceAuth)
      throws WorkflowException, SignException;
}
