package welroren.secsignerext;

import java.awt.Button;
import java.awt.Label;

/**
 * The signer's first dialog: the card in the reader and a button for each dialog that works on it.
 */
public class InitSmartcardDialog extends SecSignerDialog {

  private static final long serialVersionUID = 1L;

  /** The dialogs opened from here: the button's label and the dialog's id. */
  private static final String[][] DIALOGS = {{"Enter PIN", "PinEntry"}, {"Enter PUK", "PukEntry"},
      {"Change PIN", "ChangePin"}, {"Unblock PIN with PUK", "UnblockWithPuk"}, {"Enter transport PIN", "TransPinEntry"},
      {"Change transport PIN", "ChangeTransPin"}, {"Unblock transport PIN", "TransportPINBlocked"},
      {"Card info", "Info"}, {"Card reader", "DlgConnectorConfig"}};

  @Override
  public void initialize() {
    super.initialize();
    String card;
    try {
      CardChannel smc = session.getController().getSmartCardMgr();
      card = null == smc ? "No card inserted" : smc.getCardName();
    } catch (WorkflowException e) {
      card = e.getMessage();
    }
    content.add(new Label("Card"));
    content.add(new Label(card));
    for (String[] dialog : DIALOGS) {
      Button button = new Button(dialog[0]);
      button.addActionListener(e -> showDialog(dialog[1]));
      content.add(button);
    }
  }
}
