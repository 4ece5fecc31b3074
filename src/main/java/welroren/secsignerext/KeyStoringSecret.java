package welroren.secsignerext;

/**
 * A PIN object that stores a new PIN with the PUK and uses the card's key.
 */
public interface KeyStoringSecret {

  /**
   * Unblocks the PIN with the PUK and sets the new PIN.
   *
   * @param puk the PUK
   * @param newPin the new PIN
   */
  void storeKey(byte[] puk, byte[] newPin) throws CardStatusException, WorkflowException;

  boolean isKeyStored();

  boolean supportsVerify();

  /** The longest PUK. */
  int getMaxKeyLength();

  /** The card's private key operation on the data. */
  byte[] encryptData(byte[] data) throws CardStatusException, WorkflowException;
}
