package welroren.secsignerext;

/**
 * A PIN of a card managed by its PIN object: first set from the key reference, verified, reported.
 */
public interface PinSecret {

  /** Forgets the object's state. */
  void reset();

  /**
   * Sets the PIN and the PUK, replacing the card's initial key reference.
   *
   * @param keyRef the initial value the card holds for both
   */
  void authenticate(byte[] keyRef, byte[] pin, byte[] unblockPin) throws CardStatusException, WorkflowException;

  byte[] getSessionKey();

  /** The kind of secret, e.g. "PIN". */
  String getSecretType();

  String getSecretLabel();

  boolean isVerified() throws CardStatusException, WorkflowException;

  /** Whether the secret is no longer needed. */
  boolean isComplete() throws CardStatusException, WorkflowException;

  void initDecryption(byte[] mode, byte[] iv) throws WorkflowException;

  void finish() throws WorkflowException;

  /** Whether the card can be used without restrictions. */
  boolean isEnabled();
}
