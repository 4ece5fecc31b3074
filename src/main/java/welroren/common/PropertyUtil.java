/*
 * Extends Properties with reads that fall back to a default for a missing key and trim present
 * values.
 */
package welroren.common;

import java.util.Properties;

/**
 * Properties with typed reads.
 */
public class PropertyUtil extends Properties {

  private static final long serialVersionUID = 1L;

  public String getString(String key, String defaultValue) {
    String value = getProperty(key);
    // A blank value is trimmed to empty rather than replaced by the default.
    return value == null ? defaultValue : value.trim();
  }

  public int getInt(String key, int defaultValue) {
    String value = getProperty(key);
    // Blank also means default; " 7 " gives 7, and "abc" throws NumberFormatException.
    return value == null || value.isBlank() ? defaultValue : Integer.parseInt(value.trim());
  }

  public boolean getBoolean(String key, boolean defaultValue) {
    String value = getProperty(key);
    // Any non-blank text other than true, in any case, gives false rather than the default.
    return value == null || value.isBlank() ? defaultValue : Boolean.parseBoolean(value.trim());
  }
}
