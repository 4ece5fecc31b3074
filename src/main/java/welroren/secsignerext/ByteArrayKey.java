package welroren.secsignerext;

import java.util.Arrays;

/**
 * Bytes as a key of a hash set or map: equal when their contents are.
 */
public final class ByteArrayKey {

  private final byte[] bytes;

  public ByteArrayKey(byte[] bytes) {
    this.bytes = bytes;
  }

  public byte[] getBytes() {
    return bytes;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ByteArrayKey && Arrays.equals(bytes, ((ByteArrayKey) o).bytes);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(bytes);
  }
}
