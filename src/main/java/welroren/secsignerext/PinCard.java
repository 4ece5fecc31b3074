package welroren.secsignerext;

/**
 * The card PIN and the signature PIN of a card: verification, unblocking with the PUK and what the
 * card allows.
 */
public interface PinCard {

  /** Verifies the card PIN, asked from the dialog or entered at the reader's PIN pad. */
  boolean verifyPinCallback(PinDialog dialog) throws WorkflowException, CardStatusException;

  boolean isPinVerified();

  /** Unblocks the card PIN with the PUK and sets the new PIN. */
  void changePin(byte[] puk, byte[] newPin) throws CardStatusException, WorkflowException;

  void throwUnsupported() throws WorkflowException;

  boolean supportsPinChange();

  boolean supportsPinUnblock();

  boolean isPinBlockable();

  /** Unblocks the signature PIN with the PUK. */
  void unblockPinWithPuk(byte[] puk, byte[] newPin) throws CardStatusException, WorkflowException;

  boolean isPinEnabled();

  boolean isSharedPin();

  boolean isVerified() throws CardStatusException, WorkflowException;

  boolean isComplete() throws CardStatusException, WorkflowException;

  int getSignPinMinLength();

  int getSignPinMaxLength();

  /** Verifies the PIN a signature needs. */
  void checkSignatureInput(byte[] pin) throws CardStatusException, WorkflowException;
}
