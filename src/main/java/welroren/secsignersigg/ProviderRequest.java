package welroren.secsignersigg;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import welroren.secsignerext.HttpUrlConnectionClient;
import welroren.secsignerext.WorkflowException;

/**
 * A request of the remote signature providers' clients (sign-me, Swisscom, the DocuSign appliance)
 * to the provider's service, over {@link HttpUrlConnectionClient}: a JSON object sent, the JSON
 * object answered. An answer with another status than 200 is an error with the answer's "error".
 */
final class ProviderRequest {

  private static final int TIMEOUT_MILLIS = 30000;

  private ProviderRequest() {
  }

  /** Sends the body (null for none) with the method to the URL and returns the answer. */
  static JSONObject send(String method, String url, JSONObject body) throws IOException {
    byte[] payload = body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8);
    try {
      HttpUrlConnectionClient client = new HttpUrlConnectionClient(url, method, TIMEOUT_MILLIS, null, payload,
          payload == null ? null : "application/json", null, null);
      client.writeRequestBody();
      String text = new String(client.getResponse(false).getContent(), StandardCharsets.UTF_8);
      JSONObject answer = text.startsWith("{") ? new JSONObject(text) : new JSONObject();
      String status = client.getHeaderFields(null)[0];
      if (!status.contains(" 200")) {
        throw new IOException("The provider answered " + url + " with '" + status + "': " + answer.optString("error", text));
      }
      return answer;
    } catch (WorkflowException e) {
      throw new IOException("The provider cannot be reached at " + url + ": " + e.getMessage(), e);
    }
  }
}
