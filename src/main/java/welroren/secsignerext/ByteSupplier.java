package welroren.secsignerext;

/**
 * A card that has a certificate of its own for encryption.
 */
public interface ByteSupplier {

  /** The encryption certificate, DER encoded. */
  byte[] readBytes() throws CardStatusException, WorkflowException;
}
