package welroren.secsignersigg;

import java.net.URLConnection;

/**
 * The MIME types of files by their names.
 */
public final class ContentTypeUtil {

  private ContentTypeUtil() {
  }

  /** The MIME type of the file name's extension; "binary/octet-stream" when unknown. */
  public static String getMimeType(String fileName) {
    String type = fileName == null ? null : URLConnection.guessContentTypeFromName(fileName);
    return type == null ? "binary/octet-stream" : type;
  }
}
