package welroren.secsignerext;

import java.awt.Label;

/**
 * Tells that the transport PIN is blocked. OK unblocks it through the session, with the PUK entered
 * at the reader's PIN pad, and tells the session (onOk); a failure is shown and the dialog stays.
 */
public class TransportPinBlockedDialog extends SecSignerDialog {

  private static final long serialVersionUID = 1L;

  @Override
  public void initialize() {
    super.initialize();
    content.add(new Label(Messages.get(92000109)));
    content.add(new Label("blocked: OK unblocks it with the PUK at the reader's PIN pad"));
  }

  @Override
  protected void confirm() {
    try {
      session.unblockTransportPin();
    } catch (WorkflowException | CardStatusException e) {
      setMessage(e.getMessage());
      return;
    }
    session.onOk(null, null, null);
  }
}
