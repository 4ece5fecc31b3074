package welroren.secsignerext;

import java.awt.TextField;

/**
 * The connection to the card reader: the reader's name (empty: the first reader). OK opens it and
 * returns; a failure is shown and the dialog stays.
 */
public class ConnectorConfigDialog extends SecSignerDialog {

  private static final long serialVersionUID = 1L;

  private final TextField reader = new TextField(24);

  @Override
  public void initialize() {
    super.initialize();
    String name = session.getController().getReaderName();
    reader.setText(null == name ? "" : name);
    addField("Card reader", reader);
  }

  @Override
  protected void confirm() {
    try {
      session.getController().connect(reader.getText().isEmpty() ? null : reader.getText());
    } catch (WorkflowException e) {
      setMessage(e.getMessage());
      return;
    }
    super.confirm();
  }
}
