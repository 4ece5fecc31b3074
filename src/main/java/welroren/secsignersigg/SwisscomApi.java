package welroren.secsignersigg;

import java.io.IOException;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import welroren.secpki.bo.RemoteSigProv;

/**
 * The signing and sealing requests to the Swisscom signing service, in a session of it: a
 * signature request waits for the user, who gives the signature at the request's URL, until its
 * state is asked for; a seal request is signed at once.
 */
public class SwisscomApi {

  /** The signature mode of the service's defaults. */
  public static final int DEFAULT_MODE = 0;

  private final SwisscomSession session;

  private SwisscomApi(SwisscomSession session) {
    this.session = session;
  }

  /** @param provider not used: the session is at the provider's service */
  public static SwisscomApi create(SwisscomSession session, RemoteSigProv provider) {
    return new SwisscomApi(session);
  }

  /**
   * A signature of the documents' hashes (made with the digester's algorithm) by the user, one by
   * one when singleDocument is set, else all at once; the process id is the transaction's.
   */
  public SwisscomRequest createSignatureRequest(String acr, String text, int mode, SwisscomDocument[] documents,
      DefaultDigester digester, boolean singleDocument, String processId) throws IOException {
    return new SwisscomRequest(documents, send("/sign", new JSONObject().put("acr", acr).put("text", text)
        .put("mode", mode).put("single", singleDocument).put("transactionid", processId), documents, digester));
  }

  /**
   * A seal of the documents' hashes, by the sign unit of the session when signingUnit is set; the
   * binding message (in the format's language) is shown in the mobile app when mobileApp is set.
   */
  public SwisscomRequest createSealRequest(String acr, boolean mobileApp, String text, SwisscomDocument[] documents,
      boolean signingUnit, DefaultDigester digester, String bindingMessage, String bindingMessageFormat) throws IOException {
    return new SwisscomRequest(documents, send("/seal", new JSONObject().put("acr", acr).put("mobileapp", mobileApp)
        .put("text", text).put("signingunit", signingUnit).put("bindingmessage", bindingMessage)
        .put("bindingmessageformat", bindingMessageFormat), documents, digester));
  }

  /** Chooses the authentication method of the user for the request; the URL the service then sends the user to. */
  public String requestLoginHint(SwisscomRequest request, Object authMethod) throws IOException {
    return ProviderRequest.send("POST", session.getUrl() + "/loginhint", new JSONObject().put("session", session.getId())
        .put("responseid", request.getResponseId()).put("method", authMethod)).getString("location");
  }

  /** Asks for the request's state and takes it, with the signatures once given. */
  public void pollStatus(SwisscomRequest request) throws IOException {
    request.update(ProviderRequest.send("POST", session.getUrl() + "/pending", new JSONObject()
        .put("session", session.getId()).put("responseid", request.getResponseId())));
  }

  private JSONObject send(String path, JSONObject body, SwisscomDocument[] documents, DefaultDigester digester)
      throws IOException {
    JSONArray array = new JSONArray();
    for (SwisscomDocument document : documents) {
      array.put(new JSONObject().put("name", document.getName())
          .put("hash", Base64.getEncoder().encodeToString(document.getHash())));
    }
    return ProviderRequest.send("POST", session.getUrl() + path, body.put("session", session.getId())
        .put("hashalgorithm", digester.getAlgorithm()).put("documents", array));
  }
}
