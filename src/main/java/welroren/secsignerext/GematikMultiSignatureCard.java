package welroren.secsignerext;

/**
 * A gematik card whose QES application allows more than one signature per PIN entry (EF.SSEC).
 */
public class GematikMultiSignatureCard extends GematikCard implements PinVerifiableCard {

  private final int signaturesPerPin;

  protected GematikMultiSignatureCard(CardSession session, int signaturesPerPin)
      throws CardStatusException, WorkflowException {
    super(session);
    this.signaturesPerPin = signaturesPerPin;
  }

  @Override
  public int getSignatureLimit() {
    return signaturesPerPin;
  }

  // A signing unit's calls (SignUnit).

  @Override
  public byte[] signWithOptions(byte[] plainData, byte[] encodedData, Digest digest, boolean pss, boolean verifyPinFirst,
      PinDialog dialog) throws CardStatusException, WorkflowException {
    return signInternal(plainData, encodedData, digest, pss, verifyPinFirst, dialog);
  }

  @Override
  public void verifyPinWithCallback(PinDialog dialog) throws CardStatusException, WorkflowException {
    super.verifyPinWithCallback(dialog);
  }

  /** Ends the PIN entry: the card forgets the verified signature PIN (VERIFY with P1 FF). */
  @Override
  public void resetSession() throws CardStatusException, WorkflowException {
    extractResponseData(transmit(new byte[] {0x00, 0x20, (byte) 0xFF, (byte) 0x81}));
  }
}
