package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * One BER-TLV data object of a card (tags of one or two bytes, lengths in short or long form), as
 * read from the front of a byte string, or built from its tag and value.
 */
public class DynamicAuthData {

  private final int tag;
  private final byte[] value;
  /** The bytes after this object, empty when none follow. */
  private final byte[] next;

  /** Reads the data object at the front of the bytes. */
  public DynamicAuthData(byte[] encoded) {
    int pos = 0;
    int t = encoded[pos++] & 0xFF;
    if (0x1F == (t & 0x1F)) {
      t = (t << 8) | (encoded[pos++] & 0xFF);
    }
    int length = encoded[pos++] & 0xFF;
    if (length > 0x80) {
      int count = length & 0x7F;
      length = 0;
      for (int i = 0; i < count; i++) {
        length = (length << 8) | (encoded[pos++] & 0xFF);
      }
    }
    tag = t;
    value = Arrays.copyOfRange(encoded, pos, pos + length);
    next = Arrays.copyOfRange(encoded, pos + length, encoded.length);
  }

  public DynamicAuthData(int tag, byte[] value) {
    this.tag = tag;
    this.value = value;
    this.next = new byte[0];
  }

  public int getTag() {
    return tag;
  }

  public byte[] getValue() {
    return value;
  }

  /** The bytes that follow this object. */
  public byte[] getNext() {
    return next;
  }

  /** The DER encoding: tag, length, value. */
  public byte[] getEncoded() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    if (tag > 0xFF) {
      out.write(tag >> 8);
    }
    out.write(tag);
    if (value.length < 0x80) {
      out.write(value.length);
    } else if (value.length < 0x100) {
      out.write(0x81);
      out.write(value.length);
    } else {
      out.write(0x82);
      out.write(value.length >> 8);
      out.write(value.length);
    }
    out.write(value, 0, value.length);
    return out.toByteArray();
  }
}
