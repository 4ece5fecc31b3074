package welroren.secsignerext;

/**
 * A card of the Telesec eSign kind; the signer's dialogs ask for it by type (card type 2). No driver
 * here is one.
 */
public interface TelesecEsignCard {
}
