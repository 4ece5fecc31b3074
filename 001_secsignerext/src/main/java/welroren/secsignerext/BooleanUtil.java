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
}
