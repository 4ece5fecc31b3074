package welroren.secsignersigg;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.dataformat.cbor.databind.CBORMapper;

/**
 * A WebAuthn attestation object (CBOR map of fmt, attStmt and authData) with the members of its
 * attestation statement that the verifiers read.
 */
public class AttestationStatement {

  private final String format;
  private final byte[] authData;
  private final long alg;
  private final EncodedCertificate signature;
  private final List<EncodedCertificate> x5c;
  private final String version;
  private final EncodedCertificate certInfo;
  private final EncodedCertificate pubArea;
  private final EncodedCertificate response;

  /**
   * @param attestationObject the CBOR encoding of the attestation object
   * @throws IOException if it is no CBOR map
   */
  public AttestationStatement(byte[] attestationObject) throws IOException {
    JsonNode root = new CBORMapper().readTree(attestationObject);
    format = root.path("fmt").asText(null);
    authData = root.path("authData").binaryValue();
    JsonNode attStmt = root.path("attStmt");
    alg = attStmt.path("alg").asLong();
    signature = bytes(attStmt.get("sig"));
    if (attStmt.has("x5c")) {
      x5c = new ArrayList<>();
      for (JsonNode cert : attStmt.get("x5c")) {
        x5c.add(bytes(cert));
      }
    } else {
      x5c = null;
    }
    version = attStmt.path("ver").asText(null);
    certInfo = bytes(attStmt.get("certInfo"));
    pubArea = bytes(attStmt.get("pubArea"));
    response = bytes(attStmt.get("response"));
  }

  private static EncodedCertificate bytes(JsonNode node) throws IOException {
    return node == null ? null : new EncodedCertificate(node.binaryValue());
  }

  /** The attestation statement format (fmt), e.g. "packed". */
  public String getFormat() {
    return format;
  }

  /** The authenticator data of the attestation object. */
  public byte[] getAuthData() {
    return authData;
  }

  /** The COSE algorithm identifier of the signature. */
  public long getAlg() {
    return alg;
  }

  public EncodedCertificate getSignature() {
    return signature;
  }

  /** The certificates of x5c, attestation certificate first; null without x5c. */
  public List<EncodedCertificate> getX5c() {
    return x5c;
  }

  public String getVersion() {
    return version;
  }

  public EncodedCertificate getCertInfo() {
    return certInfo;
  }

  public EncodedCertificate getPubArea() {
    return pubArea;
  }

  public EncodedCertificate getResponse() {
    return response;
  }
}
