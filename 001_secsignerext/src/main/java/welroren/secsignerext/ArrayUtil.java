package welroren.secsignerext;

import java.util.Arrays;

/**
 * Array helpers.
 */
public final class ArrayUtil {

  private ArrayUtil() {
  }

  /** The elements of a followed by those of b. */
  public static <T> T[] concat(T[] a, T[] b) {
    T[] result = Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, result, a.length, b.length);
    return result;
  }
}
