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

  /**
   * The data as a data URL ("data:&lt;type&gt;;base64,..."), its type told from its first bytes
   * (PNG, JPEG, GIF, SVG, WOFF, WOFF2, TrueType, OpenType; else application/octet-stream).
   */
  public static String toDataUri(byte[] data) {
    String head = new String(data, 0, Math.min(data.length, 256), java.nio.charset.StandardCharsets.ISO_8859_1);
    String type = head.startsWith("\u0089PNG") ? "image/png"
        : head.startsWith("\u00ff\u00d8") ? "image/jpeg"
        : head.startsWith("GIF8") ? "image/gif"
        : head.contains("<svg") ? "image/svg+xml"
        : head.startsWith("wOFF") ? "font/woff"
        : head.startsWith("wOF2") ? "font/woff2"
        : head.startsWith("\u0000\u0001\u0000\u0000") ? "font/ttf"
        : head.startsWith("OTTO") ? "font/otf"
        : "application/octet-stream";
    return "data:" + type + ";base64," + Base64Codec.encode(data);
  }

  // --- archive downloads

  /** The file name without its path and its extension. */
  public static String getBaseName(String fileName) {
    String name = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
    int dot = name.lastIndexOf('.');
    return dot > 0 ? name.substring(0, dot) : name;
  }
}
