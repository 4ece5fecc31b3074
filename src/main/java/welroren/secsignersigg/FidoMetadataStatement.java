/*
 * Reads the fields of one FIDO metadata statement JSON object and returns each as a string. The
 * constructor picks out the authenticatorGetInfo object and its options object, so that each
 * getter reads from one of three objects. Every simple getter goes through text, so a missing key
 * gives an empty string rather than null. getUserVerificationDetails walks its nested arrays
 * itself and puts one line per alternative.
 */
package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The metadata statement of a FIDO metadata entry, its fields as text: the statement's own, those
 * of its authenticatorGetInfo (FIDO2) and of the options there. A list is its elements separated
 * by ", ", an object its JSON; a missing field is empty.
 */
public class FidoMetadataStatement {

  private final JSONObject statement;
  /**
   * Never null: an empty object replaces a missing or non-object authenticatorGetInfo, so the
   * getInfo getters return "" instead of failing.
   */
  private final JSONObject getInfo;
  /**
   * Also never null, by the same substitution; a statement without authenticatorGetInfo gets empty
   * options too.
   */
  private final JSONObject options;

  public FidoMetadataStatement(JSONObject statement) {
    this.statement = statement;
    // optJSONObject returns null both for a missing key and for a value that is not an object.
    JSONObject info = statement.optJSONObject("authenticatorGetInfo");
    this.getInfo = info != null ? info : new JSONObject();
    JSONObject infoOptions = getInfo.optJSONObject("options");
    this.options = infoOptions != null ? infoOptions : new JSONObject();
  }

  public String getAaid() {
    return text(statement, "aaid");
  }

  public String getAaguid() {
    return text(statement, "aaguid");
  }

  public String getAttestationCertificateKeyIdentifiers() {
    return text(statement, "attestationCertificateKeyIdentifiers");
  }

  public String getDescription() {
    return text(statement, "description");
  }

  public String getProtocolFamily() {
    return text(statement, "protocolFamily");
  }

  public String getAuthenticatorVersion() {
    return text(statement, "authenticatorVersion");
  }

  public String getAuthenticationAlgorithms() {
    return text(statement, "authenticationAlgorithms");
  }

  public String getPublicKeyAlgAndEncodings() {
    return text(statement, "publicKeyAlgAndEncodings");
  }

  public String getAttestationTypes() {
    return text(statement, "attestationTypes");
  }

  public String getKeyProtection() {
    return text(statement, "keyProtection");
  }

  public String getMatcherProtection() {
    return text(statement, "matcherProtection");
  }

  public String getCryptoStrength() {
    return text(statement, "cryptoStrength");
  }

  public String getAttachmentHint() {
    return text(statement, "attachmentHint");
  }

  public String getIcon() {
    return text(statement, "icon");
  }

  public String getKeyRestricted() {
    return text(statement, "isKeyRestricted");
  }

  public String getFreshUserVerificationRequired() {
    return text(statement, "isFreshUserVerificationRequired");
  }

  public String getTc() {
    return text(statement, "tcDisplay");
  }

  /**
   * The value is an object, so text falls through to optString and returns the object's JSON text,
   * not a list.
   */
  public String getAuthenticatorGetInfo() {
    return text(statement, "authenticatorGetInfo");
  }

  public String getTransports() {
    return text(getInfo, "transports");
  }

  public String getExtensions() {
    return text(getInfo, "extensions");
  }

  public String getFirmwareVersion() {
    return text(getInfo, "firmwareVersion");
  }

  public String getVersions() {
    return text(getInfo, "versions");
  }

  /**
   * A numeric value becomes its decimal text, e.g. 4 gives "4".
   */
  public String getMinPinLength() {
    return text(getInfo, "minPINLength");
  }

  public String getPinUvAuthProtocols() {
    return text(getInfo, "pinUvAuthProtocols");
  }

  public String getCertifications() {
    return text(getInfo, "certifications");
  }

  public String getRemainingDiscoverableCredentials() {
    return text(getInfo, "remainingDiscoverableCredentials");
  }

  public String getRk() {
    return text(options, "rk");
  }

  public String getPlat() {
    return text(options, "plat");
  }

  public String getClientPin() {
    return text(options, "clientPin");
  }

  public String getUp() {
    return text(options, "up");
  }

  public String getUv() {
    return text(options, "uv");
  }

  public String getLargeBlobs() {
    return text(options, "largeBlobs");
  }

  public String getEp() {
    return text(options, "ep");
  }

  public String getBioEnroll() {
    return text(options, "bioEnroll");
  }

  public String getAuthnrCfg() {
    return text(options, "authnrCfg");
  }

  public String getCredMgmt() {
    return text(options, "credMgmt");
  }

  public String getSetMinPinLength() {
    return text(options, "setMinPINLength");
  }

  public String getAlwaysUv() {
    return text(options, "alwaysUv");
  }

  /**
   * The ways of user verification, one a line: each a combination of methods (e.g.
   * "fingerprint_internal"), joined by " and ".
   */
  public String getUserVerificationDetails() {
    List<String> ways = new ArrayList<>();
    // A missing or non-array value leaves alternatives null, so the loop never runs and "" is
    // returned.
    JSONArray alternatives = statement.optJSONArray("userVerificationDetails");
    for (int i = 0; alternatives != null && i < alternatives.length(); i++) {
      List<String> methods = new ArrayList<>();
      // Each alternative must itself be an array of objects; otherwise getJSONArray and
      // getJSONObject throw JSONException.
      JSONArray combination = alternatives.getJSONArray(i);
      for (int j = 0; j < combination.length(); j++) {
        // optString gives "" for an entry without userVerificationMethod, which still takes a
        // place in the joined line.
        methods.add(combination.getJSONObject(j).optString("userVerificationMethod"));
      }
      ways.add(String.join(" and ", methods));
    }
    // For
    // [[{"userVerificationMethod":"fingerprint_internal"},{"userVerificationMethod":"passcode_internal"}],[{"userVerificationMethod":"none"}]]
    // the result is "fingerprint_internal and passcode_internal\nnone".
    return String.join("\n", ways);
  }

  private static String text(JSONObject object, String key) {
    // Checks for an array first, because optString on an array would return its JSON text rather
    // than the joined elements.
    JSONArray list = object.optJSONArray(key);
    if (list == null) {
      return object.optString(key);
    }
    List<String> elements = new ArrayList<>();
    for (Object element : list) {
      // Each element goes through String.valueOf, so a nested object gives its JSON and
      // JSONObject.NULL gives "null".
      elements.add(String.valueOf(element));
    }
    // ["usb","nfc"] gives "usb, nfc"; an empty array gives "".
    return String.join(", ", elements);
  }
}
