package welroren.secsignerext;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * A window of the desktop signer, built by a dialog factory: on the left the side panel of select
 * buttons, on the right a heading, a message, the dialog's fields and its buttons. Mode 0 offers OK
 * and Cancel (and Back when there is a dialog to return to), mode 1 Cancel only, mode -1 OK only.
 * Cancel, or closing the window, cancels the session; a window without a session (one built for a
 * card) just closes.
 */
public abstract class SecSignerDialog extends Dialog {

  private static final long serialVersionUID = 1L;

  protected DialogFactoryBase factory;
  protected SecSignerSession session;
  /** The dialog's fields, two to a row: a label and its field. */
  protected final Panel content = new Panel(new GridLayout(0, 2, 8, 8));
  private final Label heading = new Label();
  private final Label message = new Label();
  private final Button ok = new Button("OK");
  private final Button back = new Button("Back");
  private final Button cancel = new Button("Cancel");
  private String returnDialogId;

  protected SecSignerDialog() {
    super((Frame) null, "SecSigner");
  }

  public void setFactory(DialogFactoryBase factory) {
    this.factory = factory;
  }

  public void setSession(SecSignerSession session) {
    this.session = session;
  }

  /** Builds the window; a dialog adds its fields to content after this. */
  public void initialize() {
    setSize(660, 480);
    heading.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 16));
    Panel top = new Panel(new GridLayout(2, 1));
    top.add(heading);
    top.add(message);
    Panel fields = new Panel(new BorderLayout());
    fields.add(content, BorderLayout.NORTH);
    Panel buttons = new Panel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(back);
    buttons.add(ok);
    buttons.add(cancel);
    Panel main = new Panel(new BorderLayout(10, 10));
    main.add(top, BorderLayout.NORTH);
    main.add(fields, BorderLayout.CENTER);
    main.add(buttons, BorderLayout.SOUTH);
    add(main, BorderLayout.CENTER);
    ok.addActionListener(e -> confirm());
    back.addActionListener(e -> showDialog(returnDialogId));
    cancel.addActionListener(e -> cancel());
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        cancel();
      }
    });
  }

  public void setHeading(String text) {
    heading.setText(text);
  }

  public void setMessage(String text) {
    message.setText(null == text ? "" : text);
  }

  public void setSelectPanel(SelectPanel panel) {
    panel.setPreferredSize(panel.getSize());
    add(panel, BorderLayout.WEST);
  }

  /** The dialog that Back (and OK of a dialog that only shows something) returns to; null: none. */
  public void setReturnDialogId(String dialogId) {
    returnDialogId = dialogId;
  }

  public void setDialogMode(int mode) {
    ok.setVisible(1 != mode);
    cancel.setVisible(-1 != mode);
    back.setVisible(0 == mode && null != returnDialogId);
  }

  /** Adds a field with its label. */
  protected void addField(String label, TextField field) {
    content.add(new Label(label));
    content.add(field);
  }

  /** A field whose entry is hidden. */
  protected static TextField secretField() {
    TextField field = new TextField(12);
    field.setEchoChar('*');
    return field;
  }

  /** OK: returns to the dialog to return to, else closes. */
  protected void confirm() {
    if (null != returnDialogId) {
      showDialog(returnDialogId);
    } else {
      dispose();
    }
  }

  protected void cancel() {
    if (null != session) {
      session.cancel();
    } else {
      dispose();
    }
  }

  /** Shows the dialog of the id in place of this one. */
  protected void showDialog(String dialogId) {
    session.showView(factory.createDialog(dialogId));
  }
}
