package welroren.secsignerext;

/**
 * A card whose PINs are set after PACE, at the reader or with the PUK, and the card operations it
 * offers or refuses.
 */
public interface EncryptionContext {

  byte[] signHash(byte[] data, byte[] identifierOfKey, Digest hashing, boolean pss, byte[] salt)
      throws CardStatusException, WorkflowException;

  byte[] decryptData(byte[] encryptedData) throws CardStatusException, WorkflowException;

  /** The authentication certificate; null when the card has none. */
  byte[] getAuthCertificate();

  boolean hasAuthCertificate();

  void setCertificateData(byte[] certificate) throws WorkflowException;

  void setKeyData(byte[] publicKey) throws WorkflowException;

  void setSecretData(byte[] keyData, byte[] cryptographAlgorithm) throws WorkflowException;

  byte[] encryptData(byte[] data) throws CardStatusException, WorkflowException;

  boolean isPinPadPresent();

  boolean isFinished();

  /** Sets a new PIN after PACE with the PUK. */
  void changePin(byte[] puk, byte[] newPin) throws CardStatusException, WorkflowException;

  /** Sets a new PIN entered at the reader. */
  void resetPin() throws CardStatusException, WorkflowException;

  void unblockPin(byte[] puk, byte[] newPin) throws CardStatusException, WorkflowException;

  void unblockCard() throws CardStatusException, WorkflowException;

  void unlockPinCounter() throws CardStatusException, WorkflowException;

  boolean isPinEditable();

  boolean isPukSupported();

  boolean isPinBlockable();

  void initDecryption(byte[] identifier, byte[] parameter) throws CardStatusException, WorkflowException;

  void initEncryption(byte[] identifierOfKey, byte[] cryptographAlgorithm) throws CardStatusException, WorkflowException;

  /** Enters the signature PIN at the reader. */
  void start() throws CardStatusException, WorkflowException;

  void finish() throws CardStatusException, WorkflowException;

  int getSignPinMinLength();

  int getSignPinMaxLength();

  int getIvSize();

  int getKeySize();

  int getBlockSize();

  int getTagSize();
}
