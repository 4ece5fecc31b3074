package welroren.secsignerext;

import java.util.Map;

/**
 * Access to nested maps of request and response data.
 */
public final class ContextMapUtil {

  private ContextMapUtil() {
  }

  /** The map reached from the map by the keys in turn; null where one is missing or no map. */
  @SuppressWarnings("unchecked")
  public static Map<String, Object> getSubMap(Map<String, Object> map, String[] keys) {
    Map<String, Object> current = map;
    for (String key : keys) {
      Object value = current == null ? null : current.get(key);
      if (!(value instanceof Map)) {
        return null;
      }
      current = (Map<String, Object>) value;
    }
    return current;
  }
}
