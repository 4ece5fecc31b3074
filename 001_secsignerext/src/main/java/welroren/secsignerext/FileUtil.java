package welroren.secsignerext;

import java.util.Set;

/**
 * File name helpers.
 */
public final class FileUtil {

  /** Extensions of server-side scripts, which are never served as files. */
  private static final Set<String> SCRIPT_EXTENSIONS = Set.of("sh", "bat", "cmd", "cgi", "pl", "php", "jsp", "py", "exe");

  private FileUtil() {
  }

  /** The extension after the last '.', without it; empty when there is none. */
  public static String getExtension(String fileName) {
    if (fileName == null) {
      return "";
    }
    int slash = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
    int dot = fileName.lastIndexOf('.');
    return dot > slash ? fileName.substring(dot + 1) : "";
  }

  public static boolean isScript(String fileName) {
    return SCRIPT_EXTENSIONS.contains(getExtension(fileName).toLowerCase());
  }
}
