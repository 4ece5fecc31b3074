package welroren.secsignerext;

import java.util.Arrays;

/**
 * The {@link ArrayUtils} under the name some callers use, with the helper only they need.
 */
public class ArrayUtil extends ArrayUtils {

  private ArrayUtil() {
  }

  /** The elements of a followed by those of b. */
  public static <T> T[] concat(T[] a, T[] b) {
    T[] result = Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, result, a.length, b.length);
    return result;
  }
}
