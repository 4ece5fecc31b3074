package welroren.secsignerext;

/**
 * Asks for the transport PIN of the card; OK hands it to the session as the PIN (onOk).
 */
public class TransportPinDialog extends PinEntryDialog {

  private static final long serialVersionUID = 1L;

  public TransportPinDialog() {
    super(false);
    secretName = Messages.get(92000109);
  }
}
