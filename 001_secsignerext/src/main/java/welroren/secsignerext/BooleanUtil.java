package welroren.secsignerext;

/**
 * Tests of Boolean values that may be null.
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
}
