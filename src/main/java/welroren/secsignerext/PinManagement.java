package welroren.secsignerext;

/**
 * PIN changes and the state and retry counters of a card's PINs.
 */
public interface PinManagement {

  /** Changes the signature PIN. */
  void writeSignatureCertificate(byte[] oldPin, byte[] newPin) throws CardStatusException, WorkflowException;

  /** Changes the card PIN. */
  void writePin(byte[] oldPin, byte[] newPin) throws CardStatusException, WorkflowException;

  /** Changes the card PIN at the reader's PIN pad. */
  void resetPin() throws CardStatusException, WorkflowException;

  /** Changes the signature PIN at the reader's PIN pad. */
  void changeSignaturePin() throws CardStatusException, WorkflowException;

  boolean isSignaturePinActive() throws CardStatusException, WorkflowException;

  boolean isRetryCounterSupported();

  /** The tries left for the card PIN, from the card's key file. */
  int readRetryCounter() throws CardStatusException, WorkflowException;

  int getMaxPinRetries();

  boolean isEncryptionPinActive() throws CardStatusException, WorkflowException;

  int getEncryptionPinRetryCount() throws CardStatusException, WorkflowException;

  int getEncryptionPinMaxRetries();

  boolean isPinRetrySupported();

  /** The tries left for the signature PIN, from the key file of its application. */
  int readSignaturePinRetries() throws CardStatusException, WorkflowException;

  int getSignatureMaxRetries();

  int getSignaturePinRetryCount() throws CardStatusException, WorkflowException;

  int getUnblockMaxRetries();

  boolean isGeneration1();
}
