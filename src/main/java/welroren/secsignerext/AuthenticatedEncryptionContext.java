package welroren.secsignerext;

/**
 * The transport PINs of a card and their replacement by the first PINs, PIN changes at the reader's
 * PIN pad, and decryption with the card's key.
 */
public interface AuthenticatedEncryptionContext {

  /** Replaces the transport PIN of the signature PIN by the first signature PIN. */
  void initEncryption(byte[] transportPin, byte[] newPin) throws CardStatusException, WorkflowException;

  /** Replaces the transport PIN of the card PIN by the first card PIN. */
  void initDecryption(byte[] transportPin, byte[] newPin) throws CardStatusException, WorkflowException;

  /** Changes the signature PIN at the reader's PIN pad. */
  void start() throws CardStatusException, WorkflowException;

  /** Changes the card PIN at the reader's PIN pad. */
  void finish() throws CardStatusException, WorkflowException;

  boolean isFinished();

  /** The shortest transport PIN of the signature PIN. */
  int getIvSize();

  /** The longest transport PIN of the signature PIN. */
  int getKeySize();

  /** The shortest transport PIN of the card PIN. */
  int getBlockSize();

  /** The longest transport PIN of the card PIN. */
  int getTagSize();

  /** Decrypts data encrypted to the card's encryption key. */
  byte[] decryptData(byte[] data) throws CardStatusException, WorkflowException;

  // The transport PIN of the signature PIN as the signer's dialogs see it (SecSignerSession).

  /** Whether the signature PIN still holds its transport PIN, which must be replaced first. */
  boolean isTransportLocked() throws WorkflowException;

  /** Replaces the transport PIN by the first signature PIN. */
  void replaceTransportPin(byte[] transportPin, byte[] newPin) throws CardStatusException, WorkflowException;

  /** Resets the retry counter of the blocked transport PIN with the PUK entered at the reader's PIN pad. */
  void resetTransportPin() throws CardStatusException, WorkflowException;
}
