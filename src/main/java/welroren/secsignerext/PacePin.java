package welroren.secsignerext;

/**
 * The secret: the PIN a card runs PACE with, PACE password 3.
 */
public class PacePin extends SecretInput {

  public PacePin(String value) {
    super("PACE PIN", value, 3);
  }
}
