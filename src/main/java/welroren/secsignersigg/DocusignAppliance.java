package welroren.secsignersigg;

import java.io.IOException;
import java.util.Base64;

import org.json.JSONObject;

/**
 * The DocuSign signature appliance (its URL): it signs a hash with the key of the user it logs in
 * and returns the CMS signature.
 */
public class DocusignAppliance {

  private final String url;

  public DocusignAppliance(String url) {
    this.url = url;
  }

  /** The CMS signature of the hash (made with the digester's algorithm) by the user's key. */
  public byte[] sign(byte[] hash, DefaultDigester digester, String username, String password) throws IOException {
    return Base64.getDecoder().decode(ProviderRequest.send("POST", url + "/sign", new JSONObject().put("username", username)
        .put("password", password).put("hashalgorithm", digester.getAlgorithm())
        .put("hash", Base64.getEncoder().encodeToString(hash))).getString("signature"));
  }
}
