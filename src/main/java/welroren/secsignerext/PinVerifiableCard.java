package welroren.secsignerext;

/**
 * A card that signs several times after one PIN entry.
 */
public interface PinVerifiableCard {

  /** How many signatures the current PIN entry still allows. */
  int getSignatureLimit();

  /**
   * Signs, once the PIN is verified, without a PIN entry.
   *
   * @param verifyPinFirst asks the dialog (without one the reader's PIN pad) for the PIN first
   */
  byte[] signWithOptions(byte[] plainData, byte[] encodedData, Digest digest, boolean pss, boolean verifyPinFirst,
      PinDialog dialog) throws CardStatusException, WorkflowException;

  /** Verifies the PIN asked from the dialog, or without one entered at the reader's PIN pad. */
  void verifyPinWithCallback(PinDialog dialog) throws CardStatusException, WorkflowException;

  /** Ends the PIN entry: the next signature needs the PIN again. */
  void resetSession() throws CardStatusException, WorkflowException;
}
