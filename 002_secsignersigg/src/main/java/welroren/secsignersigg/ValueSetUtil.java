package welroren.secsignersigg;

import java.util.Map;

import welroren.secsignerext.FileUtil;

/**
 * The value set of the image types by entry: 1 PNG, 2 JPEG, 3 GIF, told from the data's first
 * bytes as {@link FileUtil#toDataUri} tells them.
 */
public final class ValueSetUtil {

  private static final Map<Integer, String> IMAGE_TYPES = Map.of(1, "image/png", 2, "image/jpeg", 3, "image/gif");

  private ValueSetUtil() {
  }

  /** True when the data are of the image type of one of the entries. */
  public static boolean matchesAny(byte[] data, int[] entries) {
    String dataUri = FileUtil.toDataUri(data);
    for (int entry : entries) {
      if (dataUri.startsWith("data:" + IMAGE_TYPES.get(entry) + ";")) {
        return true;
      }
    }
    return false;
  }
}
