package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads Java-serialized objects.
 */
public final class BooleanUtil {

  private BooleanUtil() {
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
