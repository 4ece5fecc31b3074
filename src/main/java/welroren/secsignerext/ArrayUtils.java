package welroren.secsignerext;

/**
 * Null-safe array helpers.
 */
public class ArrayUtils {

  protected ArrayUtils() {
  }

  public static int length(byte[] array) {
    return array == null ? 0 : array.length;
  }

  /** A copy of the array in reverse order. */
  public static byte[] reverse(byte[] array) {
    byte[] result = new byte[array.length];
    for (int i = 0; i < array.length; i++) {
      result[i] = array[array.length - 1 - i];
    }
    return result;
  }

  /**
   * A big-endian number brought to length bytes: leading bytes are dropped or zero bytes put in
   * front.
   */
  public static byte[] toFixedLength(byte[] number, int length) {
    byte[] result = new byte[length];
    int n = Math.min(number.length, length);
    System.arraycopy(number, number.length - n, result, length - n, n);
    return result;
  }

  /** The 8 big-endian bytes of the value. */
  public static byte[] toBytes(long value) {
    byte[] result = new byte[8];
    for (int i = 7; i >= 0; i--, value >>>= 8) {
      result[i] = (byte) value;
    }
    return result;
  }
}
