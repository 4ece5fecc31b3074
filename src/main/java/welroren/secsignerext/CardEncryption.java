package welroren.secsignerext;

/**
 * The certificates of a card's signature key.
 */
public interface CardEncryption {

  /** The signature certificate; null when the card has none. */
  byte[] readSignatureCertificate();

  /** The attribute certificates of the signature certificate; null when the card has none. */
  byte[][] readAttributeCertificates();
}
