package welroren.secsignerext;

/**
 * A connection to a card that sets its own PIN policy; the signer's dialogs ask for it. No reader
 * connection here is one.
 */
public interface CryptoChannel {
}
