package welroren.secsignerext;

/**
 * The secret: the card access number (CAN) of an ID card, PACE password 2.
 */
public class AccessCode extends SecretInput {

  public AccessCode(String value) {
    super("CAN", value, 2);
  }
}
