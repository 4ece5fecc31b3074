package welroren.secsignersigg;

/**
 * File name helpers of the signing services.
 */
public final class BinaryUtils {

  private BinaryUtils() {
  }

  /** The name without its extension (the part from the last dot). */
  public static String removeExtension(String fileName) {
    int dot = fileName.lastIndexOf('.');
    return dot < 0 ? fileName : fileName.substring(0, dot);
  }

  /** The extension without the dot, or the default when there is none. */
  public static String getExtension(String fileName, String defaultExtension) {
    int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
    return dot < 0 ? defaultExtension : fileName.substring(dot + 1);
  }
}
