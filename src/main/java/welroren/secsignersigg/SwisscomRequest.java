package welroren.secsignersigg;

import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A request to the Swisscom signing service as the service answered it: its ids, the URL where the
 * user gives the signature, the documents, and its state (pending, completed with the documents'
 * signatures, cancelled, timed out, or failed with an error).
 */
public class SwisscomRequest {

  private final SwisscomDocument[] documents;
  private String requestId;
  private String responseId;
  private String redirectUrl;
  private Object authenticationMethods;
  private String status;
  private String error;

  SwisscomRequest(SwisscomDocument[] documents, JSONObject answer) {
    this.documents = documents;
    update(answer);
  }

  /** Takes the service's answer: ids and URL when given, the state, and the signatures once completed. */
  void update(JSONObject answer) {
    requestId = answer.optString("requestid", requestId);
    responseId = answer.optString("responseid", responseId);
    redirectUrl = answer.optString("redirecturl", redirectUrl);
    authenticationMethods = answer.opt("authmethods");
    status = answer.getString("status");
    error = answer.optString("error", null);
    JSONArray signatures = answer.optJSONArray("signatures");
    for (int i = 0; signatures != null && i < signatures.length(); i++) {
      documents[i].setSignature(Base64.getDecoder().decode(signatures.getString(i)));
    }
  }

  public String getRequestId() {
    return requestId;
  }

  /** The URL where the user gives the signature; null when the user is asked in the mobile app. */
  public String getRedirectUrl() {
    return redirectUrl;
  }

  /** The id to ask for the result by, null for a request answered at once. */
  public String getResponseId() {
    return responseId;
  }

  public boolean isCompleted() {
    return "success".equals(status);
  }

  /** The authentication methods the service offers the user to choose from, null for none. */
  public Object getAuthenticationMethods() {
    return authenticationMethods;
  }

  /** The authentication method chosen: none is chosen here, so the service asks the user. */
  public Object getSelectedAuthMethod() {
    return null;
  }

  public SwisscomDocument[] getDocuments() {
    return documents;
  }

  public boolean isCancelled() {
    return "cancelled".equals(status);
  }

  public boolean isTimedOut() {
    return "timeout".equals(status);
  }

  /** The error the service reported, null for none. */
  public String getError() {
    return error;
  }
}
