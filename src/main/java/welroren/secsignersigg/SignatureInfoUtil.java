package welroren.secsignersigg;

import java.util.Map;

import org.json.JSONObject;

/**
 * The signature information that PDF signatures note in the document information: the attributes
 * as JSON.
 */
public final class SignatureInfoUtil {

  private SignatureInfoUtil() {
  }

  /** The attributes as JSON text; pretty printed if asked. */
  public static String serialize(Map<?, ?> attributes, boolean pretty) {
    JSONObject json = new JSONObject(attributes);
    return pretty ? json.toString(2) : json.toString();
  }
}
