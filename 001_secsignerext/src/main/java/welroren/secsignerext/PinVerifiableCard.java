package welroren.secsignerext;

/**
 * A card that signs several times after one PIN entry.
 */
public interface PinVerifiableCard {

  /** How many signatures the current PIN entry still allows. */
  int getSignatureLimit();
}
