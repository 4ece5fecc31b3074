package welroren.secsignerext;

/**
 * The secret: the PIN of a card's qualified signature key (reference 81).
 */
public class QesPin extends SecretInput {

  public QesPin(String value) {
    super("PIN.QES", value, 0x81);
  }
}
