package welroren.secsignerext;

/**
 * A D-Trust V4.x card of the variant type 0x118x, used like the V4.1/V4.4 card.
 */
public class DTrustV4VariantCard extends DTrustV41Card {

  protected DTrustV4VariantCard(CardSession session) throws CardStatusException, WorkflowException {
    super(session);
  }
}
