package welroren.secsignerext;

/**
 * A card with an authentication key and its certificate.
 */
public interface AuthPinSupportCard {

  /** The authentication certificate, DER encoded. */
  byte[] readAuthCertificate() throws CardStatusException, WorkflowException;

  /** The authentication signature over the data. */
  byte[] decipherData(byte[] data) throws CardStatusException, WorkflowException;

  // The PIN of the authentication key as the signer's dialogs see it: the utility PIN (PIN index 1 of
  // SecSignerSession).

  String getUtilityPinName();

  boolean isUtilityBlocked() throws WorkflowException;

  /** Whether the utility PIN is enabled on the card. */
  boolean hasUtilityFlag() throws WorkflowException;

  boolean isUtilityActive();

  void activateUtilityPin() throws CardStatusException, WorkflowException;

  void deactivateUtilityPin() throws CardStatusException, WorkflowException;

  void changeUtilityPin(byte[] oldPin, byte[] newPin) throws CardStatusException, WorkflowException;

  /** Sets a new utility PIN with the PUK. */
  void changeUtilityPinAlternate(byte[] puk, byte[] newPin) throws CardStatusException, WorkflowException;

  /** The tries left; -1 when the card does not tell. */
  int getUtilityPinCounter();

  /** The tries of the PIN when not blocked. */
  int getUtilityPinLimit();

  // The PIN of the authentication key as a signing unit sees it (SignUnit), which the card's own
  // calls give.

  void verifyPin(byte[] pin) throws CardStatusException, WorkflowException;

  /** Verifies the PIN asked from the dialog, or without one entered at the reader's PIN pad. */
  boolean verifyPinCallback(PinDialog dialog) throws WorkflowException, CardStatusException;

  boolean isPinVerified();

  int getPinMinLength();

  int getPinMaxLength();
}
