package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A signature process at sign-me as the service describes it: id, the URL the user signs at, until
 * when, the documents' signatures, and the validation data (OCSP response, CA chain) when given.
 */
public class SignMeProcess {

  private final JSONObject process;

  SignMeProcess(JSONObject process) {
    this.process = process;
  }

  public String getId() {
    return process.getString("id");
  }

  public String getUrl() {
    return process.optString("url", null);
  }

  public Date getValidUntil() {
    return new Date(process.getLong("validuntil"));
  }

  public List<SignMeSignature> getSignatures() {
    List<SignMeSignature> signatures = new ArrayList<>();
    JSONArray array = process.optJSONArray("signatures");
    for (int i = 0; array != null && i < array.length(); i++) {
      signatures.add(new SignMeSignature(array.getJSONObject(i)));
    }
    return signatures;
  }

  /** The OCSP response of the signer's certificate, null for none. */
  public SignMeHash getOcspResponse() {
    return data("ocsp");
  }

  /** The CA chain of the signer's certificate, null for none. */
  public SignMeHash getCaChain() {
    return data("cachain");
  }

  private SignMeHash data(String key) {
    return process.has(key) ? new SignMeHash(Base64.getDecoder().decode(process.getString(key))) : null;
  }
}
