package welroren.secsignerext;

/**
 * Asks the user for the PIN of a remote signature service's key.
 */
public interface PinCallback {
}
