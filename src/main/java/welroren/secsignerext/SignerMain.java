package welroren.secsignerext;

import java.awt.EventQueue;
import java.io.IOException;

/**
 * Starts the desktop signer: its controller watches the card reader named on the command line (the
 * first reader without one) and the init dialog opens; the outcome of the dialogs is logged.
 */
public final class SignerMain {

  private SignerMain() {
  }

  public static void main(String[] args) throws IOException {
    SecSignerSession session = open(args.length > 0 ? args[0] : null, new SecSignerListener() {
      @Override
      public void onCancel() {
        Log.info("Signer cancelled");
      }

      @Override
      public void onConfirm(byte[] pin, byte[] newPin, byte[] puk) {
        Log.info("Signer confirmed");
      }
    });
    EventQueue.invokeLater(() -> session.showView(new DialogFactory(session).createDialog("DlgInitSmartcard")));
  }

  /** The session of the signer's dialogs, its controller watching the card reader (null: the first). */
  static SecSignerSession open(String readerName, SecSignerListener listener) throws IOException {
    SecSignerController controller = new SecSignerController(new SecSignerGui(new ButtonFactory(
        new JarResource("gfx.jar")), new ButtonConfig(30)), 450);
    try {
      controller.connect(readerName);
    } catch (WorkflowException e) {
      Log.warn("No card reader: " + e.getMessage());
    }
    return new SecSignerSession(controller, listener);
  }
}
