package welroren.secsignerext;

/**
 * Null-safe Boolean helpers.
 */
public final class BooleanUtil {

  private BooleanUtil() {
  }

  /** True for Boolean.TRUE; false for false and null. */
  public static boolean isTrue(Boolean value) {
    return Boolean.TRUE.equals(value);
  }
}
