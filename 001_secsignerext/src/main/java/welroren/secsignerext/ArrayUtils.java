package welroren.secsignerext;

/**
 * Null-safe array helpers.
 */
public final class ArrayUtils {

  private ArrayUtils() {
  }

  public static int length(byte[] array) {
    return array == null ? 0 : array.length;
  }
}
