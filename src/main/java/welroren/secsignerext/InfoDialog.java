package welroren.secsignerext;

import java.awt.GridLayout;
import java.awt.TextArea;

/**
 * Shows a text: the message given, or without one the card in the reader and the state of its PINs.
 * OK returns to the dialog it was opened from, or closes it.
 */
public class InfoDialog extends SecSignerDialog {

  private static final long serialVersionUID = 1L;

  private final TextArea text;

  public InfoDialog(int rows, int columns) {
    text = new TextArea("", rows, columns, TextArea.SCROLLBARS_VERTICAL_ONLY);
    text.setEditable(false);
  }

  @Override
  public void initialize() {
    super.initialize();
    content.setLayout(new GridLayout(1, 1));
    content.add(text);
  }

  /** The text shown; null: the card in the reader and its PINs. */
  @Override
  public void setMessage(String message) {
    text.setText(null == message ? describeCard() : message);
  }

  private String describeCard() {
    StringBuilder info = new StringBuilder();
    try {
      CardChannel card = session.getController().getSmartCardMgr();
      info.append(null == card ? "No card inserted" : card.getCardName()).append('\n');
    } catch (WorkflowException e) {
      return e.getMessage();
    }
    for (int pin = 0; pin < 3; pin++) {
      String name = session.getPinName(pin);
      if (null != name) {
        info.append(name).append(session.isPinActive(pin) ? ": active" : ": inactive").append(", tries left ")
            .append(session.getPinCounter(pin)).append(" of ").append(session.getPinLimit(pin)).append('\n');
      }
    }
    if (session.isTransportPinLocked()) {
      info.append("The signature PIN still holds its transport PIN.\n");
    }
    return info.toString();
  }
}
