package welroren.secsignerext;

import java.util.Map;

import org.json.JSONObject;

/**
 * Writes maps as JSON objects; nested maps and collections become objects and arrays.
 */
public class JsonSerializer {

  protected JsonSerializer() {
  }

  public static String toJson(Map<String, ?> map) {
    return new JSONObject(map).toString();
  }

  // --- the external signer's wizard

  /** The value (a list, map or bean) as JSON text, indented when pretty. */
  public static String toJson(Object value, boolean pretty) {
    Object json = JSONObject.wrap(value);
    return json instanceof JSONObject ? ((JSONObject) json).toString(pretty ? 2 : 0)
        : json instanceof org.json.JSONArray ? ((org.json.JSONArray) json).toString(pretty ? 2 : 0) : String.valueOf(json);
  }
}
