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

  public static boolean isNotEmpty(String s) {
    return !isEmpty(s);
  }

  /** True when the string holds a character other than white space. */
  public static boolean hasText(String s) {
    return s != null && !s.isBlank();
  }

  /** The first string unless it is null or empty, else the second. */
  public static String firstNonEmpty(String first, String second) {
    return isEmpty(first) ? second : first;
  }

  /**
   * Replaces every key of the map in the text by its value (null by nothing), HTML-escaped when
   * escapeHtml is set.
   */
  public static void replacePlaceholders(StringBuilder text, java.util.Map<String, String> values, boolean escapeHtml) {
    if (values == null) {
      return;
    }
    for (java.util.Map.Entry<String, String> e : values.entrySet()) {
      String value = e.getValue() == null ? "" : e.getValue();
      replace(text, e.getKey(), escapeHtml ? escapeHtml(value) : value);
    }
  }

  /** Replaces every key of the map in the text by its value. */
  public static void replaceAll(StringBuilder text, java.util.Map<String, String> replacements) {
    replacePlaceholders(text, replacements, false);
  }

  private static void replace(StringBuilder text, String key, String value) {
    if (isEmpty(key)) {
      return;
    }
    for (int i = text.indexOf(key); i >= 0; i = text.indexOf(key, i + value.length())) {
      text.replace(i, i + key.length(), value);
    }
  }

  /**
   * Removes the sections that the flags mark: the text from a flag to its next occurrence, both
   * included (a flag without a second occurrence is removed alone).
   */
  public static void appendFlags(StringBuilder text, java.util.Set<String> flags) {
    for (String flag : flags) {
      for (int start = text.indexOf(flag); start >= 0; start = text.indexOf(flag, start)) {
        int end = text.indexOf(flag, start + flag.length());
        text.delete(start, end < 0 ? start + flag.length() : end + flag.length());
      }
    }
  }

  /** Makes all line ends "\n" and shortens runs of more than maxBreaks of them to maxBreaks. */
  public static String breakLines(String text, int maxBreaks) {
    return text.replace("\r\n", "\n").replace('\r', '\n')
        .replaceAll("\n{" + (maxBreaks + 1) + ",}", "\n".repeat(maxBreaks));
  }

  /** Turns the line ends of the text into HTML line breaks. */
  public static String escapeNewlines(String text) {
    return text.replace("\n", "<br>");
  }

  /** Makes a Base64 text usable in a URL path: '+' and '/' become '-' and '_', padding is dropped. */
  public static String sanitizeTicket(String ticket) {
    return ticket.replace('+', '-').replace('/', '_').replace("=", "");
  }

  /** True for null or only white space. */
  public static boolean isBlank(String s) {
    return s == null || s.isBlank();
  }

  /** The string, "" for null. */
  public static String nullToEmpty(String s) {
    return s == null ? "" : s;
  }

  // --- bulk signing

  /** The text without the first of the prefixes it starts with. */
  public static String removePrefixes(String s, String[] prefixes) {
    for (String prefix : prefixes) {
      if (s.startsWith(prefix)) {
        return s.substring(prefix.length());
      }
    }
    return s;
  }

  // --- the external signer's wizard

  /** Replaces every key (a token such as "{name}") of the map in the text by its value (null by nothing). */
  public static void replaceTokens(StringBuilder text, java.util.Map<String, String> tokens) {
    replacePlaceholders(text, tokens, false);
  }

  /** Replaces every key of the map in the text by its value as text (null by nothing), HTML-escaped. */
  public static void replaceValues(StringBuilder text, java.util.Map<String, Object> values) {
    java.util.Map<String, String> texts = new java.util.HashMap<>();
    values.forEach((key, value) -> texts.put(key, value == null ? null : String.valueOf(value)));
    replacePlaceholders(text, texts, true);
  }

  /**
   * The value's text with only its last (atEnd) or first visible characters shown, the others
   * replaced by maskLength mask characters, e.g. 1701234567 with 3 at the end: "*****567".
   */
  public static String mask(Object value, int visible, boolean atEnd, char maskChar, int maskLength) {
    String text = String.valueOf(value);
    int shown = Math.min(visible, text.length());
    String mask = String.valueOf(maskChar).repeat(maskLength);
    return atEnd ? mask + text.substring(text.length() - shown) : text.substring(0, shown) + mask;
  }

  // The signing unit's call (SignUnit).

  /** True for bytes that start with a TIFF header ("II*\0" or "MM\0*"). */
  public static boolean isTiff(byte[] data) {
    return data != null && data.length >= 4 && (data[0] == 'I' && data[1] == 'I' && data[2] == 42 && data[3] == 0
        || data[0] == 'M' && data[1] == 'M' && data[2] == 0 && data[3] == 42);
  }
}
