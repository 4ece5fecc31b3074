package welroren.secsignerext;

import java.io.Serializable;
import java.util.Locale;

/**
 * The header of one part of a multipart/form-data body: the form field's name, the file name and
 * the content type.
 */
public class MimeHeader implements Serializable {

  private static final long serialVersionUID = 1L;

  private String name;
  private String fileName;
  private String contentType = "application/octet-stream";

  /** Takes the values of a part's header line; other headers are ignored. */
  void addLine(String line) {
    int colon = line.indexOf(':');
    if (colon < 0) {
      return;
    }
    String header = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
    String value = line.substring(colon + 1).trim();
    if (header.equals("content-type")) {
      contentType = value;
    } else if (header.equals("content-disposition")) {
      name = attribute(value, "name");
      fileName = attribute(value, "filename");
    }
  }

  private static String attribute(String disposition, String attribute) {
    for (String part : disposition.split(";")) {
      int eq = part.indexOf('=');
      if (eq > 0 && part.substring(0, eq).trim().equalsIgnoreCase(attribute)) {
        String value = part.substring(eq + 1).trim();
        return value.startsWith("\"") && value.endsWith("\"") && value.length() > 1
            ? value.substring(1, value.length() - 1) : value;
      }
    }
    return null;
  }

  /** The name of the form field. */
  public String getName() {
    return name;
  }

  /** The name of the uploaded file; null for a plain form field. */
  public String getFileName() {
    return fileName;
  }

  public String getContentType() {
    return contentType;
  }
}
