package welroren.secsignerext;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The {@link JsonSerializer} under the name a caller uses, with the reading of JSON text only it needs.
 */
public class JsonUtil extends JsonSerializer {

  private JsonUtil() {
  }

  /** The members of the JSON object as texts (an object or array as its JSON text); empty for null. */
  public static Map<String, String> toStringMap(String json) {
    Map<String, String> map = new LinkedHashMap<>();
    if (json != null) {
      JSONObject object = new JSONObject(json);
      for (String key : object.keySet()) {
        map.put(key, String.valueOf(object.get(key)));
      }
    }
    return map;
  }
}
