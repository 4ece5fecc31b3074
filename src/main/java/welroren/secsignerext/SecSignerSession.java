/*
 * Bridges the dialogs to the controller's current smart card. It answers PIN state queries and
 * performs PIN activation, change and transport-PIN operations. PIN indexes are 0 for the
 * signature PIN, 1 for the utility PIN (AuthPinSupportCard) and 2 for the decryption PIN
 * (AuthPinCard). Query methods catch lookup failures and return false, null or -1. Mutating
 * methods throw WorkflowException or CardStatusException instead. Cancel and OK close the signer
 * as needed, notify the optional listener, then close the view.
 */
package welroren.secsignerext;

import java.nio.charset.StandardCharsets;

public class SecSignerSession extends SessionBase
{
    /**
     * When false, canChangePin refuses every PIN regardless of the card.
     */
    private boolean autoClose;
    /**
     * Stored and returned here without being read by any method in this class.
     */
    private int pinIndex;
    private SecSignerListener listener;
  
  public SecSignerSession(SecSignerController controller, SecSignerListener listener) {
    super(controller);
    this.listener = listener;
  }
  
  @Override
  public void cancel()
  {
    // The order matters: the signer is closed before the listener hears onCancel, and the view is
    // closed last.
    Log.info("Closing SecSigner (cancel button)");
    getController().closeSecSigner();
    if (null != listener){
      listener.onCancel();
    }
    closeDialog();
  }
  
  /**
   * Any of the three arrays may be null, and only a non-null pin is stored with the controller.
   * The listener receives all three arrays as given, after the optional auto-close and before the
   * view closes.
   */
  public void onOk(byte[] pin, byte[] newpin, byte[] puk) {
    if (null != pin) {
      getController().storePin(pin);
    }
    if (closesOnOk()) {
      Log.info("Closing SecSigner (ok button - autoclose on)");
      getController().closeSecSigner();
    }
    if (null != listener) {
      listener.onConfirm(pin, newpin, puk);
    }
    closeDialog();
  }
  
  public void closeDialog()
  {
    closeView();
  }
  
  public boolean hasCardType(int type)
  {
    // Only type 2 is recognised, as a TelesecEsignCard manager. Every other type, and any failure
    // during the lookup, gives false.
    switch (type)
    {
    case 2: 
      try
      {
        return getController().getSmartCardMgr() instanceof TelesecEsignCard;
      }
      catch (Exception e)
      {
        Log.exception(e);
      }
    }
    return false;
  }
  
  public String getPinName(int pin)
  {
    try {
      CardChannel smc = getController().getSmartCardMgr();
      if (smc == null) {
        return null;
      }
      // For 1 and 2 the result is the card's own name for that PIN, or null if the card lacks it.
      // Any other index, such as 0, returns the localised text for key 92000212.
      switch (pin) {
      case 1: 
        if ((smc instanceof AuthPinSupportCard)) {
          return ((AuthPinSupportCard)smc).getUtilityPinName();
        }
        return null;
      case 2: 
        if ((smc instanceof AuthPinCard)) {
          return ((AuthPinCard)smc).getDecryptionPinName();
        }
        return null; }
      return localize(92000212);
    }
    catch (Exception e)
    {
      Log.info("Error: Could not determine PIN name: " + e); }
    return null;
  }
  
  public boolean hasAlternateCard()
  {
    try
    {
      CardChannel smc = getController().getSmartCardMgr();
      // True for GematikCard or NpaCard managers. A null manager fails both instanceof checks and
      // gives false.
      if ((smc instanceof GematikCard)) {
        return true;
      }
      if ((smc instanceof NpaCard)) {
        return true;
      }
    }
    catch (WorkflowException ex) {}
    return false;
  }
  
  public boolean hasPinPolicy()
  {
    try
    {
      CardChannel mgr = getController().getSmartCardMgr();
      if (null == mgr) {
        return false;
      }
      // Both a missing manager and a missing active applet give false. Only an active applet that
      // is a CryptoChannel gives true.
      ActiveApplet cc = mgr.getActiveApplet();
      if (null == cc) {
        return false;
      }
      return cc instanceof CryptoChannel;
    }
    catch (Exception e) {}
    return false;
  }
  
  public boolean getAutoClose()
  {
    return autoClose;
  }
  
  public void setAutoClose(boolean autoClose)
  {
    this.autoClose = autoClose;
  }
  
  public boolean isUtilityPinUnlocked() {
    try {
      CardChannel smc = getController().getSmartCardMgr();
      return ((smc instanceof AuthPinSupportCard)) && 
        (!((AuthPinSupportCard)smc).isUtilityBlocked());
    }
    catch (WorkflowException ex) {}
    return false;
  }
  
  public boolean hasUtilityPinFlag() {
    try {
      CardChannel smc = getController().getSmartCardMgr();
      return ((smc instanceof AuthPinSupportCard)) && 
        (((AuthPinSupportCard)smc).hasUtilityFlag());
    }
    catch (WorkflowException ex) {}
    return false;
  }
  
  public boolean isUtilityPinBlocked() {
    try {
      CardChannel smc = getController().getSmartCardMgr();
      return ((smc instanceof AuthPinSupportCard)) && 
        (((AuthPinSupportCard)smc).isUtilityBlocked());
    }
    catch (WorkflowException ex) {}
    return false;
  }
  
  public boolean canChangeUtilityPin()
  {
    try {
      CardChannel smc = getController().getSmartCardMgr();
      // Requires all three conditions: the card has a utility PIN, that PIN is not blocked, and
      // the card reports its PINs as changeable.
      return ((smc instanceof AuthPinSupportCard)) && 
        (!((AuthPinSupportCard)smc).isUtilityBlocked()) && 
        (smc.isPinChangeable());
    }
    catch (WorkflowException ex) {}
    return false;
  }
  
  public boolean isDecryptionCard() {
    try {
      CardChannel smc = getController().getSmartCardMgr();
      return smc instanceof AuthPinCard;
    }
    catch (WorkflowException ex) {}
    return false;
  }
  
  public boolean isDecryptionPinLocked() {
    try {
      CardChannel smc = getController().getSmartCardMgr();
      return ((smc instanceof AuthPinCard)) && ((AuthPinCard)smc).isDecryptionLocked();
    }
    catch (WorkflowException ex) {}
    return false;
  }
  
  public boolean isDecryptionPinUsable() {
    try {
      CardChannel smc = getController().getSmartCardMgr();
      return ((smc instanceof AuthPinCard)) && ((AuthPinCard)smc).isDecryptionUsable();
    }
    catch (WorkflowException ex) {}
    return false;
  }
  
  public boolean isPinActive(int pin) {
    CardChannel smc = null;
    try {
      smc = getController().getSmartCardMgr();
    // Indexes 1 and 2 fall through to false when the card lacks that PIN. Every other index,
    // including negative ones, asks for the signature PIN state.
    if (smc != null) {
      switch (pin) {
      case 1: 
        if ((smc instanceof AuthPinSupportCard)) {
          return ((AuthPinSupportCard)smc).isUtilityActive();
        }
        break;
      case 2: 
        if ((smc instanceof AuthPinCard)) {
          return ((AuthPinCard)smc).isDecryptionActive();
        }
        break;
      default:
        return smc.isSignaturePinActive(); }
    }
    } catch (WorkflowException | CardStatusException ex) {}
    return false;
  }
  

  public boolean canChangePin(int pin)
  {
    // The autoClose flag gates every PIN, so changes are offered only while the session is set to
    // auto-close.
    if (!autoClose) {
      return false;
    }
    try {
      CardChannel smc = getController().getSmartCardMgr();
      switch (pin) {
      case 0: 
        // Index 0 checks the manager directly, while 1 and 2 delegate to methods that fetch the
        // manager again. Any other index gives false.
        return smc != null && smc.isPinChangeable();
      case 1: 
        return canChangeUtilityPin();
      case 2: 
        return isDecryptionPinUsable();
      }
      return false;
    }
    catch (WorkflowException ex) {}
    return false;
  }
  

  public boolean setPinActive(int pin, boolean activate)
    throws WorkflowException, CardStatusException
  {
    // Unlike the query methods, this method reports a missing manager or an unsupported PIN by
    // throwing instead of returning false.
    CardChannel smc = getController().getSmartCardMgr();
    if (smc == null) {
      throw new WorkflowException("Unable to get SmartCardMgr");
    }
    switch (pin) {
    case 1: 
      if ((smc instanceof AuthPinSupportCard)) {
        if (activate) {
          ((AuthPinSupportCard)smc).activateUtilityPin();
        } else {
          ((AuthPinSupportCard)smc).deactivateUtilityPin();
        }
        return true;
      }
      throw new CardStatusException(106, 136, "No utility PIN on this card");
    case 0: 
      if (activate) {
        smc.activateSignaturePin();
      } else {
        smc.deactivateSignaturePin();
      }
      return true;
    case 2:
      if ((smc instanceof AuthPinCard)) {
        if (activate) {
          ((AuthPinCard)smc).activateDecryptionPin();
        } else {
          ((AuthPinCard)smc).deactivateDecryptionPin();
        }
      } else {
        throw new CardStatusException(106, 136, "No decryption PIN on this card");
      }
      return true;
    default:
      throw new WorkflowException("Invalid PIN specified");
    }
  }
  
  public boolean changePin(int pin, String oldPin, String newPin, boolean alternate, boolean puk)
    throws WorkflowException, CardStatusException
  {
    CardChannel smc = getController().getSmartCardMgr();
    if (smc == null) {
      throw new WorkflowException("Unable to get SmartCardMgr");
    }
    if ((smc instanceof SoftSignerUnit)) {
      throw new WorkflowException("Soft keys are not supported in this context");
    }
    // Both PINs are encoded as UTF-8 before the index is checked, so a null PIN string throws even
    // when the index is invalid. For example, "1234" becomes 4 bytes.
    byte[] newPinBytes = newPin.getBytes(StandardCharsets.UTF_8);
    byte[] oldPinBytes = oldPin.getBytes(StandardCharsets.UTF_8);
    switch (pin) {
    case 1: 
      if ((smc instanceof AuthPinSupportCard)) {
        // The alternate flag selects the card's alternate change call for the same PIN. The same
        // pattern applies to indexes 0 and 2.
        if (alternate) {
          ((AuthPinSupportCard)smc).changeUtilityPinAlternate(oldPinBytes, newPinBytes);
        } else {
          ((AuthPinSupportCard)smc).changeUtilityPin(oldPinBytes, newPinBytes);
        }
        return true;
      }
      throw new CardStatusException(106, 136, "No utility PIN on this card");
    case 0: 
      if (alternate) {
        smc.changeSignaturePinAlternate(oldPinBytes, newPinBytes);
      } else {
        smc.changeSignaturePin(oldPinBytes, newPinBytes);
      }
      return true;
    case 2:
      if ((smc instanceof AuthPinCard)) {
        if (alternate) {
          ((AuthPinCard)smc).changeDecryptionPinAlternate(oldPinBytes, newPinBytes);
        } else {
          ((AuthPinCard)smc).changeDecryptionPin(oldPinBytes, newPinBytes);
        }
      } else {
        throw new CardStatusException(106, 136, "No decryption PIN on this card");
      }
      return true;
    default:
      throw new WorkflowException("Invalid PIN specified");
    }
  }
  

  public int getPinCounter(int pin)
  {
    CardChannel smc = null;
    try {
      smc = getController().getSmartCardMgr();
    } catch (WorkflowException ex) {}
    // -1 means no count is available. This happens when the manager lookup failed, when it
    // returned null, or when the card lacks the requested PIN.
    if (smc != null) {
      switch (pin) {
      case 1: 
        if ((smc instanceof AuthPinSupportCard)) {
          return ((AuthPinSupportCard)smc).getUtilityPinCounter();
        }
        return -1;
      case 2: 
        if ((smc instanceof AuthPinCard)) {
          return ((AuthPinCard)smc).getDecryptionPinCounter();
        }
        return -1; }
      return smc.getSignaturePinCounter();
    }
    return -1;
  }
  
  public int getPinLimit(int pin) {
    CardChannel smc = null;
    try {
      smc = getController().getSmartCardMgr();
    } catch (WorkflowException ex) {}
    // Uses the same -1 convention and index mapping as getPinCounter, but reads the card's limit
    // instead of its counter.
    if (smc != null) {
      switch (pin) {
      case 1: 
        if ((smc instanceof AuthPinSupportCard)) {
          return ((AuthPinSupportCard)smc).getUtilityPinLimit();
        }
        return -1;
      case 2: 
        if ((smc instanceof AuthPinCard)) {
          return ((AuthPinCard)smc).getDecryptionPinLimit();
        }
        return -1; }
      return smc.getSignaturePinLimit();
    }
    return -1;
  }
  
  public boolean isSoftKeyCard()
  {
    try {
      return getController().getSmartCardMgr() instanceof SoftSignerUnit; } catch (Exception e) {
      Log.exception(e);
    }
    return false;
  }
  

  public void setPinIndex(int pinIndex)
  {
    this.pinIndex = pinIndex;
  }
  
  public int getPinIndex() {
    return pinIndex;
  }
  

  /**
   * A non-transport card reports unlocked.
   */
  public boolean isTransportPinLocked()
  {
    try
    {
      CardChannel smc = getController().getSmartCardMgr();
      if ((smc instanceof AuthenticatedEncryptionContext)) {
        return ((AuthenticatedEncryptionContext)smc).isTransportLocked();
      }
      return false;
    }
    catch (WorkflowException e) {}
    // A failed manager lookup reports locked (true), the reverse of the false returned by the
    // other queries.
    return true;
  }
  
  /**
   * Only AuthenticatedEncryptionContext cards have a transport PIN; any other card throws.
   */
  public void changeTransportPin(String oldPin, String newPin) throws WorkflowException, CardStatusException {
    CardChannel smc = getController().getSmartCardMgr();
    if ((smc instanceof AuthenticatedEncryptionContext)) {
      ((AuthenticatedEncryptionContext)smc).replaceTransportPin(oldPin.getBytes(StandardCharsets.UTF_8), newPin.getBytes(StandardCharsets.UTF_8));
    }
    else
    {
      throw new WorkflowException("This smart card does not have a transport PIN.");
    }
  }
  
  public void unblockTransportPin() throws WorkflowException, CardStatusException {
    // A null manager also fails the instanceof check and throws the same WorkflowException as a
    // card without a transport PIN.
    CardChannel smc = getController().getSmartCardMgr();
    if ((smc instanceof AuthenticatedEncryptionContext)) {
      ((AuthenticatedEncryptionContext)smc).resetTransportPin();
    }
    else {
      throw new WorkflowException("This smart card does not have a transport PIN.");
    }
  }
}
