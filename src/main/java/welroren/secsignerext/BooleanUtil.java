package welroren.secsignerext;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Tests of Boolean values that may be null, null-safe equality and number parsing; reads
 * Java-serialized objects.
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

  /** True for Boolean.TRUE and null. */
  public static boolean isNotFalse(Boolean value) {
    return !isFalse(value);
  }

  /** True for Boolean.FALSE and null. */
  public static boolean isNotTrue(Boolean value) {
    return !isTrue(value);
  }

  /** True when both are null or equal. */
  public static boolean equal(Object a, Object b) {
    return a == null ? b == null : a.equals(b);
  }

  /** The number in the text, null for none. */
  public static Long parseNumber(String text) {
    try {
      return text == null ? null : Long.valueOf(text.trim());
    } catch (NumberFormatException e) {
      return null;
    }
  }

  // --- archive downloads

  /** The SHA-256 of the text (UTF-8) in hex. */
  public static String hash(String text) {
    Sha256Digest digest = new Sha256Digest();
    digest.update(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    return HexUtil.encode(digest.digest());
  }

  // --- the external signer's wizard

  /** The bean's properties by name (see its getters), without the null ones when skipNulls; empty for null. */
  public static Map<String, Object> toMap(Object bean, boolean skipNulls) {
    Map<String, Object> map = new HashMap<>();
    if (bean == null) {
      return map;
    }
    try {
      for (PropertyDescriptor property : Introspector.getBeanInfo(bean.getClass(), Object.class)
          .getPropertyDescriptors()) {
        Object value = property.getReadMethod() == null ? null : property.getReadMethod().invoke(bean);
        if (value != null || !skipNulls) {
          map.put(property.getName(), value);
        }
      }
    } catch (ReflectiveOperationException | IntrospectionException e) {
      throw new IllegalStateException("Cannot read the properties of " + bean.getClass().getName(), e);
    }
    return map;
  }
}
