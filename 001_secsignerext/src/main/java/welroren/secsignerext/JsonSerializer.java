package welroren.secsignerext;

import java.util.Map;

import org.json.JSONObject;

/**
 * Writes maps as JSON objects; nested maps and collections become objects and arrays.
 */
public final class JsonSerializer {

  private JsonSerializer() {
  }

  public static String toJson(Map<String, ?> map) {
    return new JSONObject(map).toString();
  }
}
