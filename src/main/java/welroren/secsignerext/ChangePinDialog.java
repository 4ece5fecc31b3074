package welroren.secsignerext;

import java.awt.TextField;
import java.nio.charset.StandardCharsets;

/**
 * Changes a PIN of the card through the session. Mode 0 changes the PIN of the session's PIN index
 * (its old value and the new one), mode 1 unblocks it with the PUK and sets a new one, mode 2
 * replaces the transport PIN by the first signature PIN. Once the card took it, OK hands the values
 * to the session (onOk); a failure is shown and the dialog stays.
 */
public class ChangePinDialog extends SecSignerDialog {

  private static final long serialVersionUID = 1L;

  /** What the first field asks for, by mode. */
  private static final String[] SECRETS = {"Current PIN", "PUK", "Transport PIN"};

  private final int mode;
  private final TextField secret = secretField();
  private final TextField newPin = secretField();
  private final TextField repeated = secretField();

  public ChangePinDialog(int mode) {
    this.mode = mode;
  }

  @Override
  public void initialize() {
    super.initialize();
    addField(SECRETS[mode], secret);
    addField("New PIN", newPin);
    addField("Repeat the new PIN", repeated);
  }

  @Override
  protected void confirm() {
    if (!newPin.getText().equals(repeated.getText())) {
      setMessage("The new PINs differ.");
      return;
    }
    try {
      if (2 == mode) {
        session.changeTransportPin(secret.getText(), newPin.getText());
      } else {
        session.changePin(session.getPinIndex(), secret.getText(), newPin.getText(), 1 == mode, 1 == mode);
      }
    } catch (WorkflowException | CardStatusException e) {
      setMessage(e.getMessage());
      return;
    }
    byte[] old = secret.getText().getBytes(StandardCharsets.UTF_8);
    session.onOk(1 == mode ? null : old, newPin.getText().getBytes(StandardCharsets.UTF_8), 1 == mode ? old : null);
  }
}
