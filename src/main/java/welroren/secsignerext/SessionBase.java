package welroren.secsignerext;

import java.awt.Window;

/**
 * A session of the desktop signer's dialogs: the controller they work for and the dialog window
 * shown, one at a time.
 */
public abstract class SessionBase {

  private final SecSignerController controller;
  private Window view;

  protected SessionBase(SecSignerController controller) {
    this.controller = controller;
  }

  public SecSignerController getController() {
    return controller;
  }

  /** The user cancelled the dialog. */
  public abstract void cancel();

  /** Whether the signer closes when the user confirms a dialog. */
  public abstract boolean getAutoClose();

  protected boolean closesOnOk() {
    return getAutoClose();
  }

  /** Shows the dialog in place of the one shown. */
  public void showView(Window dialog) {
    closeView();
    view = dialog;
    dialog.setVisible(true);
  }

  /** Closes the dialog shown. */
  protected void closeView() {
    if (null != view) {
      view.dispose();
      view = null;
    }
  }

  protected String localize(int id) {
    return Messages.get(id);
  }
}
