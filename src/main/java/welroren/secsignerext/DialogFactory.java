/*
 * Builds the SecSigner dialogs from a string id, wiring each one to this factory and the shared
 * session before filling in its heading, message, return dialog id and mode. Every dialog gets a
 * side selection panel from createInitDialog, which sizes it by the number of sign units the
 * controller reports. createDialog records each successfully built id as currentDialogId, except
 * Info, which instead returns to getPreviousDialogId(). Unknown ids throw, and a null id yields a
 * null dialog.
 */
package welroren.secsignerext;

public final class DialogFactory extends DialogFactoryBase
{
  /**
   * The session is shared by every dialog and selection panel this factory builds. It is also used
   * to count the available sign units.
   */
  private SecSignerSession session;
  
  public DialogFactory(SecSignerSession session) {
    this.session = session;
  }
  
  @Override
  public SecSignerDialog createDialog(String dialogId)
  {
    // A null dialogId skips the whole switch, so the method returns null and leaves
    // currentDialogId unchanged.
    SecSignerDialog dialog = null;
    if (null != dialogId) {
      // The Info dialog is not recorded as current. Because of this, the dialog that was showing
      // before it stays the one that Info returns to.
      boolean shouldSave = true;
      switch (dialogId)
      {
      case "Info": 
        shouldSave = false;
        dialog = createInfoDialog();
        break;
      case "DlgConnectorConfig": 
        dialog = createConnectorConfigDialog();
        break;
      case "DlgInitSmartcard": 
        dialog = createInitSmartcardDialog();
        break;
      case "PinEntry": 
        dialog = createPukOrPinDialog(false);
        break;
      case "PukEntry": 
        dialog = createPukOrPinDialog(true);
        break;
      case "TransPinEntry": 
        dialog = createTransPinDialog();
        break;
      case "TransportPINBlocked": 
        dialog = createTransportBlockedDialog();
        break;
      case "ChangePin": 
        // ChangePin, UnblockWithPuk and ChangeTransPin all build a ChangePinDialog and differ only
        // in the mode passed: 0, 1 and 2 respectively.
        dialog = createPinDialog(0);
        break;
      case "ChangeTransPin": 
        dialog = createPinDialog(2);
        break;
      case "UnblockWithPuk": 
        dialog = createPinDialog(1);
        break;
      default: 
        // Any unmatched id throws before currentDialogId is assigned, so the recorded id still
        // names the last dialog that was built successfully.
        throw new NullPointerException("Dialog-ID '" + dialogId + "' not defined in " + this);
      }
      // This runs only after a dialog was built, so a throwing creator never changes the recorded
      // id.
      if (shouldSave) {
        currentDialogId = dialogId;
      }
    }
    return dialog;
  }
  
  /**
   * The card count is the length of the controller's sign-unit array, and it falls back to 0 when
   * that array is null. The factory and session are attached before layoutContents runs, and the
   * selection is applied last to the laid-out panel.
   */
  private final SelectPanel createInitDialog(boolean twofactor, boolean encrypt)
  {
    int cardCount = 0;
    SignUnit[] scts = session.getController().getSignUnits();
    if (null != scts) {
      cardCount = scts.length;
    }
    InitSelectDialog dlg = new InitSelectDialog(cardCount, twofactor, encrypt);
    dlg.setFactory(this);
    dlg.setSession(session);
    dlg.layoutContents();
    dlg.setSelection(getSelection());
    return dlg;
  }
  
  private final SecSignerDialog createInitSmartcardDialog()
  {
    InitSmartcardDialog mdlg = new InitSmartcardDialog();
    mdlg.setFactory(this);
    mdlg.setSession(session);
    mdlg.initialize();
    // Only the smart-card init dialog asks for a two-factor and encrypt panel; every other creator
    // passes false for both.
    boolean twofactor = true;
    boolean encrypt = true;
    mdlg.setHeading(lookupText(91000042));
    mdlg.setSelectPanel(createInitDialog(twofactor, encrypt));
    mdlg.setMessage("");
    // A null return id is set here, unlike the connector config and PIN/PUK entry dialogs, which
    // name a dialog to return to.
    mdlg.setReturnDialogId(null);
    mdlg.setDialogMode(1);
    return mdlg;
  }
  
  private final SecSignerDialog createPinDialog(int mode) {
    ChangePinDialog mdlg = new ChangePinDialog(mode);
    mdlg.setFactory(this);
    mdlg.setSession(session);
    mdlg.initialize();
    boolean twofactor = false;
    boolean encrypt = false;
    mdlg.setHeading(lookupText(91000042));
    mdlg.setSelectPanel(createInitDialog(twofactor, encrypt));
    mdlg.setReturnDialogId(null);
    mdlg.setDialogMode(0);
    return mdlg;
  }
  
  public SecSignerDialog createConnectorConfigDialog() {
    ConnectorConfigDialog mdlg = new ConnectorConfigDialog();
    mdlg.setFactory(this);
    mdlg.setSession(session);
    mdlg.initialize();
    mdlg.setSelectPanel(createInitDialog(false, false));
    mdlg.setMessage(null);
    // Returns to DlgInitSmartcard, the id that createDialog maps to the smart-card init dialog.
    mdlg.setHeading("Konnektor-Konfiguration");
    mdlg.setReturnDialogId("DlgInitSmartcard");
    mdlg.setDialogMode(0);
    return mdlg;
  }
  
  private final SecSignerDialog createTransPinDialog() {
    TransportPinDialog mdlg = new TransportPinDialog();
    mdlg.setFactory(this);
    mdlg.setSession(session);
    mdlg.initialize();
    boolean twofactor = false;
    boolean encrypt = false;
    mdlg.setHeading(lookupText(92000109));
    mdlg.setSelectPanel(createInitDialog(twofactor, encrypt));
    mdlg.setMessage("");
    mdlg.setReturnDialogId(null);
    mdlg.setDialogMode(0);
    return mdlg;
  }
  
  private final SecSignerDialog createTransportBlockedDialog() {
    TransportPinBlockedDialog mdlg = new TransportPinBlockedDialog();
    mdlg.setFactory(this);
    mdlg.setSession(session);
    mdlg.initialize();
    boolean twofactor = false;
    boolean encrypt = false;
    mdlg.setHeading(lookupText(92000109));
    mdlg.setSelectPanel(createInitDialog(twofactor, encrypt));
    mdlg.setMessage("");
    mdlg.setReturnDialogId(null);
    mdlg.setDialogMode(0);
    return mdlg;
  }
  
  private final SecSignerDialog createPukOrPinDialog(boolean isPuk) {
    PinEntryDialog mdlg = new PinEntryDialog(isPuk);
    mdlg.setFactory(this);
    mdlg.setSession(session);
    mdlg.initialize();
    boolean twofactor = false;
    boolean encrypt = false;
    mdlg.setHeading(lookupText(92000110));
    mdlg.setSelectPanel(createInitDialog(twofactor, encrypt));
    mdlg.setMessage("");
    // Both PIN and PUK entry name ChangePin as their return dialog. The isPuk flag is the only
    // difference between the two.
    mdlg.setReturnDialogId("ChangePin");
    mdlg.setDialogMode(0);
    return mdlg;
  }
  
  private final SecSignerDialog createInfoDialog() {
    InfoDialog mdlg = new InfoDialog(40, 40);
    mdlg.setFactory(this);
    mdlg.setSession(session);
    mdlg.initialize();
    mdlg.setSelectPanel(createInitDialog(false, false));
    mdlg.setMessage(null);
    mdlg.setReturnDialogId(getPreviousDialogId());
    // Mode -1 is used only by the Info dialog; the others use 0, or 1 for smart-card init.
    mdlg.setDialogMode(-1);
    return mdlg;
  }
  
  /**
   * Headings are resolved through Messages.get using numeric text keys.
   */
  public static String lookupText(int key)
  {
    return Messages.get(key);
  }
}
