package welroren.secsignerext;

/**
 * Asks the user for a PIN.
 */
public interface PinDialog {

  /** The PIN entered, once it is (while the dialog shows); null when it was cancelled. */
  String getPin() throws WorkflowException;

  /** Shows the dialog; a modal one returns when it is closed. */
  default void show() {
  }

  /** Closes the dialog. */
  default void dispose() {
  }
}
