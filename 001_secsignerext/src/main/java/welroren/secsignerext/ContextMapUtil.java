package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;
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

  // --- templates (WorkflowTemplateResource)

  /** The list under the key; null when it is missing or no list. */
  @SuppressWarnings("unchecked")
  public static <T> List<T> getList(Map<String, Object> map, String key) {
    Object value = map == null ? null : map.get(key);
    return value instanceof List ? (List<T>) value : null;
  }

  /** The list under the key as numbers (numbers or their text); null when it is missing or no list. */
  public static List<Long> getLongList(Map<String, Object> map, String key) {
    List<Object> values = getList(map, key);
    if (values == null) {
      return null;
    }
    List<Long> numbers = new ArrayList<>();
    for (Object value : values) {
      numbers.add(Long.valueOf(String.valueOf(value)));
    }
    return numbers;
  }

  // --- the external signer's wizard

  /** The value under the key as a number (a number or its text); null when missing. */
  public static Integer getInteger(Map<String, Object> map, String key) {
    Object value = map.get(key);
    return value == null ? null : Integer.valueOf(String.valueOf(value));
  }

  public static <K> Object getValue(Map<K, Object> map, K key) {
    return map.get(key);
  }
}
