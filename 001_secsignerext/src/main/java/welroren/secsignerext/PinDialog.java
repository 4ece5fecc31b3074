package welroren.secsignerext;

/**
 * Asks the user for a PIN.
 */
public interface PinDialog {

  /** Shows the dialog and returns the PIN entered; null when it was cancelled. */
  String getPin();
}
