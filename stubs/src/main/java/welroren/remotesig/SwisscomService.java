package welroren.remotesig;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the Swisscom signing service, a server outside this project. Clients work in
 * sessions ("session", closed with "session/&lt;id&gt;/close"); a session's temporary sign unit is the
 * service's ECDSA key (P-256) with its certificate, which signs hashes ("session/&lt;id&gt;/sign",
 * r || s). A signature request ("sign") waits for the user, who gives the signature at the
 * request's URL ("consent/&lt;response id&gt;", "?answer=no" refuses, an error); its state is asked
 * for with "pending". A seal request ("seal") is signed at once. Signatures are made with the
 * service's RSA key.
 */
public class SwisscomService extends ProviderService {

  /** A signature request: the documents' hashes, their algorithm, state, signatures and error. */
  private static final class Request {
    JSONArray documents;
    String algorithm;
    String status = "pending";
    JSONArray signatures;
    String error;
  }

  private final KeyPair unitKeys;
  private final X509Certificate unitCertificate;
  private final Set<String> sessions = new HashSet<>();
  private final Map<String, Request> requests = new HashMap<>();

  public SwisscomService() throws Exception {
    super("Swisscom");
    unitKeys = generate("EC", 256);
    unitCertificate = issue(unitKeys.getPublic(), "Swisscom Sign Unit");
  }

  /** The certificate of the temporary sign unit. */
  public X509Certificate getUnitCertificate() {
    return unitCertificate;
  }

  /** The number of sessions open. */
  public synchronized int getOpenSessions() {
    return sessions.size();
  }

  @Override
  protected Object answer(String method, String[] path, Map<String, String> query, JSONObject body) throws Exception {
    switch (path[0]) {
      case "session":
        if (path.length == 1) {
          String id = UUID.randomUUID().toString();
          sessions.add(id);
          return new JSONObject().put("session", id).put("certificates", new JSONArray()
              .put(encode(unitCertificate.getEncoded())).put(encode(caCertificate.getEncoded())));
        }
        session(path[1]);
        if (path[2].equals("close")) {
          sessions.remove(path[1]);
          return new JSONObject();
        }
        return new JSONObject().put("signature", encode(unitSign(decode(body.getString("hash")))));
      case "consent":
        Request request = requests.get(path[1]);
        if (request == null) {
          throw new Refusal(404, "No such request.");
        }
        if ("no".equals(query.get("answer"))) {
          request.status = "error";
          request.error = "The user refused to sign.";
        } else {
          request.signatures = signAll(request.documents, request.algorithm);
          request.status = "success";
        }
        return "<html><body>" + request.status + "</body></html>";
      default:
        session(body.optString("session"));
    }
    switch (path[0]) {
      case "sign":
        Request request = new Request();
        request.documents = body.getJSONArray("documents");
        request.algorithm = body.getString("hashalgorithm");
        String responseId = UUID.randomUUID().toString();
        requests.put(responseId, request);
        return new JSONObject().put("requestid", UUID.randomUUID().toString()).put("responseid", responseId)
            .put("redirecturl", getUrl() + "/consent/" + responseId).put("status", request.status);
      case "seal":
        return new JSONObject().put("requestid", UUID.randomUUID().toString()).put("status", "success")
            .put("signatures", signAll(body.getJSONArray("documents"), body.getString("hashalgorithm")));
      case "pending":
        Request pending = requests.get(body.optString("responseid"));
        if (pending == null) {
          throw new Refusal(404, "No such request.");
        }
        return new JSONObject().put("status", pending.status).put("error", pending.error)
            .put("signatures", pending.signatures);
      default:
        throw new Refusal(404, "No such service.");
    }
  }

  private void session(String id) throws Refusal {
    if (!sessions.contains(id)) {
      throw new Refusal(401, "No open session.");
    }
  }

  private JSONArray signAll(JSONArray documents, String algorithm) throws Exception {
    JSONArray signatures = new JSONArray();
    for (int i = 0; i < documents.length(); i++) {
      signatures.put(encode(sign(decode(documents.getJSONObject(i).getString("hash")), algorithm)));
    }
    return signatures;
  }

  /** The sign unit's ECDSA signature of the hash as r || s. */
  private byte[] unitSign(byte[] hash) throws Exception {
    Signature ecdsa = Signature.getInstance("NONEwithECDSA");
    ecdsa.initSign(unitKeys.getPrivate());
    ecdsa.update(hash);
    ASN1Sequence rs = ASN1Sequence.getInstance(ecdsa.sign());
    BigInteger r = ASN1Integer.getInstance(rs.getObjectAt(0)).getValue();
    BigInteger s = ASN1Integer.getInstance(rs.getObjectAt(1)).getValue();
    return Arrays.concatenate(BigIntegers.asUnsignedByteArray(32, r), BigIntegers.asUnsignedByteArray(32, s));
  }
}
