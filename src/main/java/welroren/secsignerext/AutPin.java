package welroren.secsignerext;

/**
 * The secret: the PIN of a card's authentication key (reference 82).
 */
public class AutPin extends SecretInput {

  public AutPin(String value) {
    super("PIN.AUT", value, 0x82);
  }
}
