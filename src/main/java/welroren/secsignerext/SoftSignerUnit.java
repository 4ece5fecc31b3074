package welroren.secsignerext;

/**
 * A signing key held in software in place of a card; the signer's dialogs refuse its PIN changes.
 * No driver here is one.
 */
public interface SoftSignerUnit {

  /** Signs with the key (TLS client authentication: md5Sha1Data the TLS 1.0/1.1 hashes). */
  byte[] sign(byte[] data, byte[] md5Sha1Data, Digest digest, boolean usePss) throws WorkflowException;
}
