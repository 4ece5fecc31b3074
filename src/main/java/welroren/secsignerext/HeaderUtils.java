package welroren.secsignerext;

/**
 * Reads the parameters of HTTP header values.
 */
public final class HeaderUtils {

  private HeaderUtils() {
  }

  /** The charset parameter of a Content-Type value, null when there is none. */
  public static String getCharset(String contentType) {
    return getParameter(contentType, "charset");
  }

  /** The filename parameter of a Content-Disposition value, null when there is none. */
  public static String getFilename(String contentDisposition) {
    return getParameter(contentDisposition, "filename");
  }

  /** The value of the parameter "name=value" or "name=\"value\"", null when it is missing. */
  private static String getParameter(String headerValue, String name) {
    if (headerValue == null) {
      return null;
    }
    for (String part : headerValue.split(";")) {
      int eq = part.indexOf('=');
      if (eq > 0 && part.substring(0, eq).trim().equalsIgnoreCase(name)) {
        String value = part.substring(eq + 1).trim();
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
          value = value.substring(1, value.length() - 1);
        }
        return value;
      }
    }
    return null;
  }
}
