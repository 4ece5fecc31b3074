package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;

/**
 * Null-safe string helpers.
 */
public class StringUtil {

  public static boolean isEmpty(String s) {
    return s == null || s.isEmpty();
  }

  public static int length(String s) {
    return s == null ? 0 : s.length();
  }

  public static boolean contains(String s, String part) {
    return s != null && part != null && s.contains(part);
  }

  /** True for "true" or "false"; false for anything else and for null. */
  public static boolean isBooleanValue(String s) {
    return "true".equals(s) || "false".equals(s);
  }

  /** Cuts the string to at most maxLength characters; null stays null. */
  public static String truncate(String s, int maxLength) {
    return s == null || s.length() <= maxLength ? s : s.substring(0, maxLength);
  }

  /** Splits at the separator, dropping empty parts (so a leading separator gives no empty part). */
  public static String[] split(String s, char separator) {
    if (s == null) {
      return null;
    }
    List<String> parts = new ArrayList<>();
    int start = 0;
    for (int i = 0; i <= s.length(); i++) {
      if (i == s.length() || s.charAt(i) == separator) {
        if (i > start) {
          parts.add(s.substring(start, i));
        }
        start = i + 1;
      }
    }
    return parts.toArray(new String[0]);
  }

  /** Joins the first count parts with the separator. */
  public static String joinFrom(String[] parts, String separator, int count) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < count && i < parts.length; i++) {
      if (i > 0) {
        sb.append(separator);
      }
      sb.append(parts[i]);
    }
    return sb.toString();
  }

  public static String stripPrefix(String s, String prefix) {
    if (s == null || prefix == null || !s.startsWith(prefix)) {
      return s;
    }
    return s.substring(prefix.length());
  }

  public static String ensureSuffix(String s, String suffix) {
    if (s == null) {
      return suffix;
    }
    return s.endsWith(suffix) ? s : s + suffix;
  }

  public static boolean endsWithAny(String s, String... suffixes) {
    if (s == null) {
      return false;
    }
    for (String suffix : suffixes) {
      if (s.endsWith(suffix)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Normalises a path to begin with the separator, without repeated separators and without a
   * trailing one: "rest//v1/X/" gives "/rest/v1/X".
   */
  public static String normalizePath(String path, String separator) {
    if (path == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    for (String part : path.split(java.util.regex.Pattern.quote(separator))) {
      if (!part.isEmpty()) {
        sb.append(separator).append(part);
      }
    }
    return sb.length() == 0 ? separator : sb.toString();
  }

  /** Makes the text usable as an HTTP header value: line breaks are removed. */
  public static String toHeaderValue(String s) {
    return s == null ? "" : s.replace("\r", "").replace("\n", "");
  }

  public static String escapeHtml(String s) {
    if (s == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(s.length());
    for (char c : s.toCharArray()) {
      switch (c) {
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '&': sb.append("&amp;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
}
