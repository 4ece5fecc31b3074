package welroren.secsignerext;

/**
 * Random bytes from a card's random number generator (GET CHALLENGE), mixed with a seed.
 */
public class EntropySource {

  private final byte[] seed;
  private final CardChannel card;
  private final HashTreeArchive archive;

  /**
   * @param seed bytes mixed into the card's; null: none
   * @param archive told when the card gives no random bytes (status 102); null: none
   */
  public EntropySource(byte[] seed, CardChannel card, HashTreeArchive archive) {
    this.seed = seed;
    this.card = card;
    this.archive = archive;
  }

  /** Eight random bytes of the card (XOR the seed's first). */
  public byte[] nextBytes() throws WorkflowException {
    byte[] resp = card.transmit(new byte[] {0x00, (byte) 0x84, 0x00, 0x00, 0x08});
    if (resp.length != 10 || (byte) 0x90 != resp[8]) {
      if (null != archive) {
        archive.reportStatus(102);
      }
      throw new WorkflowException("The card " + card.getCardName() + " gives no random bytes");
    }
    for (int i = 0; null != seed && i < 8 && i < seed.length; i++) {
      resp[i] ^= seed[i];
    }
    return java.util.Arrays.copyOf(resp, 8);
  }
}
