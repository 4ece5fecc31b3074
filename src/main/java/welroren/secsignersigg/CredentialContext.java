package welroren.secsignersigg;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.dataformat.cbor.databind.CBORMapper;

/**
 * The authenticator data of a registration: RP id hash, flags, counter and the attested credential
 * (AAGUID, credential id and the COSE public key, a map from COSE labels to values).
 */
public class CredentialContext {

  private static final int ATTESTED_CREDENTIAL_DATA = 0x40;

  private final EncodedCertificate authenticatorData;
  private final EncodedCertificate rpIdHash;
  private EncodedCertificate aaguid;
  private EncodedCertificate credentialId;
  private final Map<Integer, Object> attestedPublicKey = new HashMap<>();

  /**
   * @param authData the authenticator data
   * @throws IOException if the public key is no CBOR map
   */
  public CredentialContext(byte[] authData) throws IOException {
    authenticatorData = new EncodedCertificate(authData);
    rpIdHash = new EncodedCertificate(Arrays.copyOfRange(authData, 0, 32));
    if ((authData[32] & ATTESTED_CREDENTIAL_DATA) == 0) {
      return;
    }
    aaguid = new EncodedCertificate(Arrays.copyOfRange(authData, 37, 53));
    int idLength = ((authData[53] & 0xff) << 8) | (authData[54] & 0xff);
    credentialId = new EncodedCertificate(Arrays.copyOfRange(authData, 55, 55 + idLength));
    JsonNode key = new CBORMapper().readTree(Arrays.copyOfRange(authData, 55 + idLength, authData.length));
    for (Map.Entry<String, JsonNode> entry : key.properties()) {
      JsonNode value = entry.getValue();
      attestedPublicKey.put(Integer.valueOf(entry.getKey()),
          value.isBinary() ? value.binaryValue() : value.isNumber() ? (Object) value.intValue() : value.asText());
    }
  }

  /** The whole authenticator data. */
  public EncodedCertificate getAuthenticatorData() {
    return authenticatorData;
  }

  public EncodedCertificate getRpIdHash() {
    return rpIdHash;
  }

  public EncodedCertificate getAaguid() {
    return aaguid;
  }

  public EncodedCertificate getCredentialId() {
    return credentialId;
  }

  /** The credential public key: COSE label (see {@link AttestationUtil}) to value. */
  public Map<Integer, Object> getAttestedPublicKey() {
    return attestedPublicKey;
  }
}
