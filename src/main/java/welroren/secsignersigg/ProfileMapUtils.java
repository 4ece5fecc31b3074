package welroren.secsignersigg;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Joins property maps.
 */
public final class ProfileMapUtils {

  private ProfileMapUtils() {
  }

  /** The entries of the first map, and those of the second whose keys the first does not have. */
  public static Map<String, Object> merge(Map<String, Object> first, Map<String, Object> second) {
    Map<String, Object> merged = new LinkedHashMap<>(first);
    second.forEach(merged::putIfAbsent);
    return merged;
  }
}
