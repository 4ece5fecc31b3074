package welroren.secsignerext;

/**
 * A comfort card reader: it has a PIN pad and runs PACE with the card itself, keeping the secure
 * channel (its tunnel) to itself.
 */
public interface ReaderCapabilities {

  /** Reads what the reader offers. */
  void prepare() throws WorkflowException;

  /** Whether the PACE PIN is entered at the reader. */
  boolean hasPacePin();

  /** Whether the reader runs PACE, with the secret entered at its PIN pad or given. */
  boolean supportsPaceWithSecurePin();

  /** Whether the reader runs the eID function of ID cards by itself. */
  boolean supportsEidFunction();

  /** Whether the reader supports the eSign function of ID cards. */
  boolean supportsESignFunction();

  /**
   * Runs PACE with the card.
   *
   * @param secret the password; a secret without value is entered at the reader
   * @param certificateDescription the terminal's certificate description, or null
   */
  PaceResult performPace(PaceOptions options, SecretInput secret, byte[] certificateDescription)
      throws CardStatusException, WorkflowException;
}
