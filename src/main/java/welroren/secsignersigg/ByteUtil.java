package welroren.secsignersigg;

import welroren.secsignerext.HexUtil;

/**
 * Hex text of bytes as the attestation verifiers name it; the work is {@link HexUtil}'s.
 */
public final class ByteUtil {

  private ByteUtil() {
  }

  public static String toHex(byte[] bytes) {
    return HexUtil.encode(bytes);
  }
}
