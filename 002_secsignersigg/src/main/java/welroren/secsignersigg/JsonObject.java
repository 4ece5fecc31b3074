package welroren.secsignersigg;

import java.util.Map;

import org.json.JSONObject;

/**
 * A JSON object whose nested objects and arrays are given as {@link JsonObject} and
 * {@link JsonArray}.
 */
public class JsonObject extends JSONObject {

  public JsonObject() {
  }

  /** A copy of the map's entries (maps and collections in it become JSON objects and arrays). */
  public JsonObject(Map<String, Object> map) {
    super(map);
  }

  public JsonObject getJsonObject(String key) {
    return new JsonObject(getJSONObject(key).toMap());
  }

  public JsonArray getJsonArray(String key) {
    return new JsonArray(getJSONArray(key));
  }
}
