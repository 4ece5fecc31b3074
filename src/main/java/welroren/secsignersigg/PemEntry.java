package welroren.secsignersigg;

/**
 * One block of a PEM text: the bytes between its BEGIN and END lines.
 */
public class PemEntry {

  private final byte[] bytes;

  public PemEntry(byte[] bytes) {
    this.bytes = bytes;
  }

  public byte[] getBytes() {
    return bytes;
  }
}
