package welroren.secsignerext;

/**
 * The secret: the transport PIN that the first PIN.AUT replaces, PACE password 92.
 */
public class AutTransportPin extends SecretInput {

  public AutTransportPin(String value) {
    super("AUT transport PIN", value, 0x92);
  }
}
