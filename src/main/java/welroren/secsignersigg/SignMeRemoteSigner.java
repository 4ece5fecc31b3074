package welroren.secsignersigg;

import java.io.IOException;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import welroren.secpki.bo.RemoteSigProv;

/**
 * The client of a sign-me provider's service (the provider's URL): it creates signature processes
 * for a user name or an identity with the hashes of the documents, authenticates a seal process
 * with the signature of its authentication data, reads and cancels processes.
 */
public class SignMeRemoteSigner {

  private final String url;
  /** The process whose authentication data was asked for last, which {@link #authenticate} authenticates. */
  private String authenticatingProcessId;

  private SignMeRemoteSigner(String url) {
    this.url = url;
  }

  public static SignMeRemoteSigner create(RemoteSigProv provider) {
    return new SignMeRemoteSigner(provider.getApplianceUrl());
  }

  /** The identity id of the certificate of the issuer and serial number (decimal). */
  public static String buildIdentityId(String issuer, String serialNumber) {
    return SignMeIdentity.PREFIX + serialNumber + ":" + issuer;
  }

  /**
   * A process in which the user signs the documents (their sign-me descriptions with hash and
   * name); the redirect, if any, is where the user is sent back to.
   *
   * @param options not used: the service's defaults apply
   */
  public SignMeProcess createProcess(String username, Object options, List<DocumentItem> documents, SignMeRedirect redirect)
      throws HttpException {
    return create("username", username, documents, redirect);
  }

  /** A process of the identity, else as {@link #createProcess}. */
  public SignMeProcess createIdentityProcess(String identityId, Object options, List<DocumentItem> documents,
      SignMeRedirect redirect) throws HttpException {
    return create("identityid", identityId, documents, redirect);
  }

  private SignMeProcess create(String key, String user, List<DocumentItem> documents, SignMeRedirect redirect)
      throws HttpException {
    JSONArray array = new JSONArray();
    for (DocumentItem document : documents) {
      array.put(new JSONObject(((JSONObject) document.getSignMeDocument()).toMap()).put("name", document.getFileName())
          .put("hash", Base64.getEncoder().encodeToString(document.getHashToSign())));
    }
    return new SignMeProcess(call("POST", "/process", new JSONObject().put(key, user).put("documents", array)
        .put("redirect", redirect == null ? null : redirect.getUrl())));
  }

  /** The data whose signature by the identity authenticates the process (see {@link #authenticate}). */
  public byte[] getProcessAuthData(String username, String processId) throws HttpException {
    authenticatingProcessId = processId;
    return Base64.getDecoder().decode(call("POST", "/process/" + processId + "/authdata",
        new JSONObject().put("identityid", username)).getString("data"));
  }

  /** Authenticates the process of the last authentication data with their signature (X9.62). */
  public void authenticate(byte[] signature) throws HttpException {
    call("POST", "/process/" + authenticatingProcessId + "/authenticate",
        new JSONObject().put("signature", Base64.getEncoder().encodeToString(signature)));
  }

  public void cancel(String processId) throws HttpException {
    call("POST", "/process/" + processId + "/cancel", new JSONObject());
  }

  public SignMeProcess getProcess(String processId, boolean withSignatures, boolean withDocuments,
      boolean withCertificates) throws HttpException {
    return new SignMeProcess(call("GET", "/process/" + processId + "?signatures=" + withSignatures + "&documents="
        + withDocuments + "&certificates=" + withCertificates, null));
  }

  private JSONObject call(String method, String path, JSONObject body) throws HttpException {
    try {
      return ProviderRequest.send(method, url + path, body);
    } catch (IOException e) {
      throw new HttpException("sign-me: " + e.getMessage(), e);
    }
  }
}
