package welroren.remotesig;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for a sign-me provider's service, a server outside this project. A process holds the
 * hashes of the documents a user (by name, or an identity by its id) is to sign; the user signs at
 * the process's URL (GET or POST "login/&lt;id&gt;", "?answer=no" declines) and is sent back to the
 * process's redirect; a seal process of a registered identity is signed once it is authenticated
 * with the identity's ECDSA signature of its authentication data. The signatures are made with the
 * service's key.
 */
public class SignMeService extends ProviderService {

  private static final long VALIDITY_MILLIS = 30L * 60000L;

  /** A process: the user or identity, the documents, where the user is sent back to, state and signatures. */
  private static final class Process {
    String id;
    JSONArray documents;
    String redirect;
    String state = "REQUESTED";
    byte[][] signatures;
    byte[] authData;
    X509Certificate identity;
    long validUntil;
  }

  private final Map<String, Process> processes = new HashMap<>();
  private final Map<String, X509Certificate> identities = new HashMap<>();

  public SignMeService() throws Exception {
    super("sign-me");
  }

  /** Registers the certificate as an identity, whose id is "identity:&lt;serial number&gt;:&lt;issuer&gt;". */
  public synchronized void addIdentity(X509Certificate identity) {
    identities.put("identity:" + identity.getSerialNumber() + ":" + identity.getIssuerX500Principal().getName(), identity);
  }

  @Override
  protected Object answer(String method, String[] path, Map<String, String> query, JSONObject body) throws Exception {
    if (path.length == 1 && path[0].equals("process") && method.equals("POST")) {
      Process process = new Process();
      process.id = UUID.randomUUID().toString();
      process.documents = body.getJSONArray("documents");
      process.redirect = body.optString("redirect", null);
      process.identity = identities.get(body.has("identityid") ? body.getString("identityid") : body.optString("username"));
      process.validUntil = System.currentTimeMillis() + VALIDITY_MILLIS;
      processes.put(process.id, process);
      return describe(process);
    }
    Process process = path.length >= 2 ? processes.get(path[1]) : null;
    if (process == null) {
      throw new Refusal(404, "No such process.");
    }
    if (path[0].equals("login")) {
      if ("no".equals(query.get("answer"))) {
        process.state = "CANCELLED";
      } else {
        signAll(process);
      }
      return process.redirect != null ? new URI(process.redirect) : "<html><body>" + process.state + "</body></html>";
    }
    String action = path.length == 3 ? path[2] : "";
    switch (action) {
      case "authdata":
        if (process.identity == null) {
          throw new Refusal(404, "The identity is not known.");
        }
        process.authData = (process.id + ":" + UUID.randomUUID()).getBytes(StandardCharsets.UTF_8);
        return new JSONObject().put("data", encode(process.authData));
      case "authenticate":
        Signature ecdsa = Signature.getInstance("SHA256withECDSA");
        ecdsa.initVerify(process.identity.getPublicKey());
        ecdsa.update(process.authData);
        if (!ecdsa.verify(decode(body.getString("signature")))) {
          throw new Refusal(403, "The authentication of the process failed.");
        }
        signAll(process);
        return new JSONObject();
      case "cancel":
        process.state = "CANCELLED";
        return new JSONObject();
      default:
        return describe(process);
    }
  }

  private void signAll(Process process) throws Exception {
    process.signatures = new byte[process.documents.length()][];
    for (int i = 0; i < process.signatures.length; i++) {
      process.signatures[i] = sign(decode(process.documents.getJSONObject(i).getString("hash")), "SHA-256");
    }
    process.state = "OK_VERIFIED";
  }

  private JSONObject describe(Process process) throws Exception {
    JSONArray signatures = new JSONArray();
    for (int i = 0; i < process.documents.length(); i++) {
      signatures.put(new JSONObject().put("name", process.documents.getJSONObject(i).getString("name"))
          .put("state", process.state).put("signature", process.signatures == null ? null : encode(process.signatures[i])));
    }
    return new JSONObject().put("id", process.id).put("url", getUrl() + "/login/" + process.id)
        .put("validuntil", process.validUntil).put("signatures", signatures)
        .put("cachain", encode(caCertificate.getEncoded()));
  }
}
