package welroren.secsignerext;

/**
 * Builds the windows of the desktop signer: its dialogs by id (createDialog), and the message and
 * PIN dialogs a signing unit shows for its card.
 */
public abstract class DialogFactoryBase {

  /** The id of the last dialog built and recorded as current. */
  protected String currentDialogId;

  /** The dialog of the id, with the signer's session. */
  public abstract SecSignerDialog createDialog(String dialogId);

  /** The select button the side panels mark: none (-1), they mark their own. */
  public int getSelection() {
    return -1;
  }

  /** The dialog shown before one not recorded as current (Info): the current one. */
  public String getPreviousDialogId() {
    return currentDialogId;
  }

  /** A modal message window; OK closes it. */
  public InfoDialog create(String title, String message) {
    InfoDialog dialog = new InfoDialog(8, 50);
    dialog.initialize();
    dialog.setHeading(title);
    dialog.setMessage(message);
    dialog.setDialogMode(-1);
    dialog.setModal(true);
    return dialog;
  }

  /**
   * A modal window that asks for a PIN of the card; OK keeps it for getPin.
   *
   * @param cert the certificate of the key the PIN is for, or null
   * @param minLength the shortest PIN
   * @param maxLength the longest PIN
   * @param showCertificate names the certificate's holder
   * @param pinPad tells that the PIN may be entered at the reader's PIN pad instead; the card's side
   *        closes the dialog when it is done
   * @param disableCancel offers no Cancel
   */
  public PinEntryDialog create(CertificateHolder cert, Integer minLength, Integer maxLength, String title,
      boolean showCertificate, boolean pinPad, boolean disableCancel) {
    PinEntryDialog dialog = new PinEntryDialog(false);
    dialog.initialize();
    dialog.setLengths(minLength, maxLength);
    dialog.closedByCard = pinPad;
    dialog.setHeading(title);
    String holder = showCertificate && null != cert ? cert.getSubjectName() + ". " : "";
    dialog.setMessage(holder + (pinPad ? "Enter the PIN here or at the reader's PIN pad." : ""));
    dialog.setDialogMode(disableCancel ? -1 : 0);
    dialog.setModal(true);
    return dialog;
  }
}
