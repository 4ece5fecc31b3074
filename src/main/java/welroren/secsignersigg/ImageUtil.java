package welroren.secsignersigg;

/**
 * Tells the type of an image by its first bytes: 1 PNG, 2 JPEG, 3 GIF (as {@link ValueSetUtil}),
 * 6 TIFF; -1 for none of them.
 */
public final class ImageUtil {

  private ImageUtil() {
  }

  public static int getImageType(byte[] data) {
    if (data == null || data.length < 4) {
      return -1;
    }
    if ((data[0] == 'I' && data[1] == 'I' && data[2] == 42) || (data[0] == 'M' && data[1] == 'M' && data[3] == 42)) {
      return 6;
    }
    for (int type = 1; type <= 3; type++) {
      if (ValueSetUtil.matchesAny(data, new int[] {type})) {
        return type;
      }
    }
    return -1;
  }
}
