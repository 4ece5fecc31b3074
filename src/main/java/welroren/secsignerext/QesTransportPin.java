package welroren.secsignerext;

/**
 * The secret: the transport PIN that the first PIN.QES replaces, PACE password 91.
 */
public class QesTransportPin extends SecretInput {

  public QesTransportPin(String value) {
    super("QES transport PIN", value, 0x91);
  }
}
