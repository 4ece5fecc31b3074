package welroren.secsignersigg;

import java.util.List;
import java.util.Map;

/**
 * Reads the values of request data maps (null maps read as empty).
 */
public final class MapUtils {

  private MapUtils() {
  }

  /** The value of the first of the keys the map has, typed as the caller takes it; null for none. */
  @SuppressWarnings("unchecked")
  public static <T> T getValue(Map<String, ?> map, String[] keys) {
    for (String key : keys) {
      if (map != null && map.get(key) != null) {
        return (T) map.get(key);
      }
    }
    return null;
  }

  /** True for the value true or "true". */
  public static boolean getBoolean(Map<String, ?> map, String key) {
    return map != null && "true".equals(String.valueOf(map.get(key)));
  }

  @SuppressWarnings("unchecked")
  public static List<Map<String, Object>> getList(Map<String, ?> map, String key) {
    return map == null ? null : (List<Map<String, Object>>) map.get(key);
  }

  public static boolean containsKey(Map<String, ?> map, String key) {
    return map != null && map.containsKey(key);
  }
}
