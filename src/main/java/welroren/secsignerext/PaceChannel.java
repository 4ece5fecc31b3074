package welroren.secsignerext;

/**
 * The PACE channel of a card, run by the comfort reader the card lies in.
 */
public class PaceChannel {

  private final CardChannel card;

  public PaceChannel(CardChannel card) {
    this.card = card;
  }

  /** Runs PACE with the secret; a wrong secret or a reader without PACE throws. */
  public PaceResult establish(SecretInput secret) throws WorkflowException {
    ActiveApplet reader = card.getActiveApplet();
    if (!(reader instanceof ReaderCapabilities) || !((ReaderCapabilities) reader).supportsPaceWithSecurePin()) {
      throw new WorkflowException(card.getCardName() + " needs a card reader that runs PACE");
    }
    try {
      PaceResult result = ((ReaderCapabilities) reader).performPace(new PaceOptions(), secret, null);
      Log.debug("PACE with the " + secret.getName() + ": " + result);
      return result;
    } catch (CardStatusException e) {
      throw new WorkflowException(e.getMessage(), e);
    }
  }
}
