package welroren.secsignersigg;

import java.util.Base64;

import org.json.JSONObject;

/**
 * The signature of one document of a sign-me process: its state, the CMS signature once given, and
 * the document's name.
 */
public class SignMeSignature {

  private final JSONObject signature;

  SignMeSignature(JSONObject signature) {
    this.signature = signature;
  }

  public SignMeState getState() {
    return SignMeState.valueOf(signature.getString("state"));
  }

  /** The CMS signature, null while none is given. */
  public byte[] getSignature() {
    return signature.has("signature") ? Base64.getDecoder().decode(signature.getString("signature")) : null;
  }

  public String getDocumentName() {
    return signature.optString("name", null);
  }
}
