package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A session of the Swisscom signing service: the client's access to the service, which requests
 * run in, and a temporary sign unit (a key at the service with its certificate chain) that signs
 * hashes. It is closed at the service when done.
 */
public class SwisscomSession {

  private final String url;
  private final String id;
  private final JSONArray certificates;

  SwisscomSession(String url, JSONObject answer) {
    this.url = url;
    this.id = answer.getString("session");
    this.certificates = answer.getJSONArray("certificates");
  }

  String getUrl() {
    return url;
  }

  String getId() {
    return id;
  }

  /** The certificate chain of the sign unit, its own certificate first. */
  public EncodedCertificate2[] getCertificates() throws ParseException {
    EncodedCertificate2[] chain = new EncodedCertificate2[certificates.length()];
    for (int i = 0; i < chain.length; i++) {
      chain[i] = new EncodedCertificate2(Base64.getDecoder().decode(certificates.getString(i)));
    }
    return chain;
  }

  /** The sign unit's signature of the hash: r || s of ECDSA (pss asks for RSA-PSS, which RSA keys use). */
  public byte[] sign(byte[] hash, boolean pss) throws IOException {
    return Base64.getDecoder().decode(ProviderRequest.send("POST", url + "/session/" + id + "/sign",
        new JSONObject().put("hash", Base64.getEncoder().encodeToString(hash)).put("pss", pss)).getString("signature"));
  }

  public void close() throws IOException {
    ProviderRequest.send("POST", url + "/session/" + id + "/close", new JSONObject());
  }

  @Override
  public String toString() {
    return "session " + id + " at " + url;
  }
}
