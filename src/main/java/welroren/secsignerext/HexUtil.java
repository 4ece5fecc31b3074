package welroren.secsignerext;

/**
 * Hexadecimal encoding.
 */
public final class HexUtil {

  private static final char[] DIGITS = "0123456789abcdef".toCharArray();

  private HexUtil() {
  }

  /** Lower-case hex of the bytes. */
  public static String encode(byte[] bytes) {
    char[] chars = new char[bytes.length * 2];
    for (int i = 0; i < bytes.length; i++) {
      chars[2 * i] = DIGITS[(bytes[i] >> 4) & 0xF];
      chars[2 * i + 1] = DIGITS[bytes[i] & 0xF];
    }
    return new String(chars);
  }

  /** Lower-case hex of the bytes; "null" for none. */
  public static String toHex(byte[] bytes) {
    return bytes == null ? "null" : encode(bytes);
  }

  /** The values as hex numbers, separated by commas. */
  public static String toHexString(int[] values) {
    StringBuilder s = new StringBuilder();
    for (int value : values) {
      s.append(s.length() == 0 ? "" : ",").append(Integer.toHexString(value));
    }
    return s.toString();
  }

  /** The bytes of a hex string. */
  public static byte[] decode(String hex) {
    byte[] bytes = new byte[hex.length() / 2];
    for (int i = 0; i < bytes.length; i++) {
      bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    }
    return bytes;
  }
}
