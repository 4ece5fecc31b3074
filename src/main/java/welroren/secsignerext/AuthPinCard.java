package welroren.secsignerext;

/**
 * A card with a decryption PIN of its own, as the signer's dialogs see it (PIN index 2 of
 * {@link SecSignerSession}). No driver here has one.
 */
public interface AuthPinCard {

  String getDecryptionPinName();

  boolean isDecryptionLocked() throws WorkflowException;

  /** Whether the decryption PIN may be used and changed. */
  boolean isDecryptionUsable() throws WorkflowException;

  boolean isDecryptionActive();

  void activateDecryptionPin() throws CardStatusException, WorkflowException;

  void deactivateDecryptionPin() throws CardStatusException, WorkflowException;

  void changeDecryptionPin(byte[] oldPin, byte[] newPin) throws CardStatusException, WorkflowException;

  /** Sets a new decryption PIN with the PUK. */
  void changeDecryptionPinAlternate(byte[] puk, byte[] newPin) throws CardStatusException, WorkflowException;

  /** The tries left; -1 when the card does not tell. */
  int getDecryptionPinCounter();

  /** The tries of the PIN when not blocked; -1 when the card does not tell. */
  int getDecryptionPinLimit();

  // The decryption PIN as a signing unit sees it (SignUnit).

  void verifyDecryptPin(byte[] pin) throws CardStatusException, WorkflowException;

  /** Verifies the PIN asked from the dialog, or without one entered at the reader's PIN pad. */
  boolean verifyDecryptPinWithCallback(PinDialog dialog) throws CardStatusException, WorkflowException;

  boolean isDecryptPinEntered();

  boolean usesSecureDecryptPinEntry();

  int getDecryptPinMinLength();

  int getDecryptPinMaxLength();
}
