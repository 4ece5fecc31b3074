package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Tests of Boolean values that may be null; reads Java-serialized objects.
 */
public final class BooleanUtil {

  private BooleanUtil() {
  }

  /** True only for Boolean.TRUE. */
  public static boolean isTrue(Boolean value) {
    return Boolean.TRUE.equals(value);
  }

  /** True only for Boolean.FALSE. */
  public static boolean isFalse(Boolean value) {
    return Boolean.FALSE.equals(value);
  }

  /** The object serialized in the bytes; null for none or no bytes. */
  public static Object deserialize(byte[] data) throws IOException {
    if (data == null || data.length == 0) {
      return null;
    }
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
      return in.readObject();
    } catch (ClassNotFoundException e) {
      throw new IOException("The serialized object is of an unknown class: " + e.getMessage(), e);
    }
  }
}
