package welroren.secsignerext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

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
  public static <T> List<T> getList(Map<String, ?> map, String key) {
    Object value = map == null ? null : map.get(key);
    return value instanceof List ? (List<T>) value : null;
  }

  // --- refusal and invalidation

  /** The value of the first of the keys that the map has as text; null for none. */
  public static String getString(Map<String, ?> map, String... keys) {
    for (String key : keys) {
      Object value = map.get(key);
      if (value != null) {
        return String.valueOf(value);
      }
    }
    return null;
  }

  /** The numbers of the list (or text) of the key as Long values; empty when the key is missing. */
  public static List<Long> getLongList(Map<String, ?> map, String key) {
    List<Long> values = new ArrayList<>();
    Object value = map.get(key);
    Iterable<?> items = value instanceof Iterable ? (Iterable<?>) value
        : value instanceof Object[] ? Arrays.asList((Object[]) value)
        : value == null ? List.of() : List.of(value);
    for (Object item : items) {
      values.add(item instanceof Number ? ((Number) item).longValue() : Long.valueOf(String.valueOf(item).trim()));
    }
    return values;
  }

  /** The maps of the list of the key (see {@link #getList}); empty when the key is missing. */
  public static List<Map<String, Object>> getMapList(Map<String, ?> map, String key) {
    List<Map<String, Object>> values = getList(map, key);
    return values == null ? new ArrayList<>() : values;
  }

  /** The value of the key as the type; null when it is missing. */
  public static <T> T getValue(Map<String, ?> map, String key, Class<T> type) {
    return type.cast(map.get(key));
  }

  /** The elements of the JSON array that the text of the key holds, as the type; empty when it is missing. */
  public static <T> List<T> getList(Map<String, String> map, String key, Class<T> type) {
    List<T> values = new ArrayList<>();
    String json = map.get(key);
    if (json != null) {
      for (Object item : new JSONArray(json)) {
        values.add(type == Long.class ? type.cast(((Number) item).longValue()) : type.cast(item));
      }
    }
    return values;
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
