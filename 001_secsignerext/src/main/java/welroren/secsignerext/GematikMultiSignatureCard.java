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
}
