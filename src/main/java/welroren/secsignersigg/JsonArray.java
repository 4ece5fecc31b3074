package welroren.secsignersigg;

import java.util.List;

import org.json.JSONArray;

/**
 * A JSON array whose objects are given as {@link JsonObject}.
 */
public class JsonArray extends JSONArray {

  public JsonArray(JSONArray array) {
    super(array);
  }

  public JsonObject getJsonObject(int index) {
    return new JsonObject(getJSONObject(index).toMap());
  }

  /** The elements as plain Java values (objects as maps, arrays as lists). */
  public List<Object> asList() {
    return toList();
  }
}
