package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * An entry of the FIDO metadata (MDS3 "MetadataBLOBPayloadEntry"): the authenticator's statement,
 * its status reports (whose status tells its FIDO certification) and biometric status reports,
 * and its rogue list.
 */
public class FidoMetadataEntry {

  private final JsonObject entry;

  public FidoMetadataEntry(JsonObject entry) {
    this.entry = entry;
  }

  public FidoMetadataStatement getStatement() {
    return new FidoMetadataStatement(entry.getJsonObject("metadataStatement"));
  }

  public List<StatusReport> getStatusReports() {
    List<StatusReport> reports = new ArrayList<>();
    JSONArray array = entry.optJSONArray("statusReports");
    for (int i = 0; array != null && i < array.length(); i++) {
      reports.add(new StatusReport(array.getJSONObject(i)));
    }
    return reports;
  }

  /** The biometric status reports; null when the entry has none. */
  public List<BiometricStatusReport> getBiometricStatusReports() {
    JSONArray array = entry.optJSONArray("biometricStatusReports");
    if (array == null) {
      return null;
    }
    List<BiometricStatusReport> reports = new ArrayList<>();
    for (int i = 0; i < array.length(); i++) {
      reports.add(new BiometricStatusReport(array.getJSONObject(i)));
    }
    return reports;
  }

  public String getRogueListUrl() {
    return entry.optString("rogueListURL");
  }

  public String getRogueListHash() {
    return entry.optString("rogueListHash");
  }

  /** True when a status report certifies the authenticator at any level. */
  public boolean isCertified() {
    for (StatusReport report : getStatusReports()) {
      if (report.getAuthenticatorStatus().startsWith("FIDO_CERTIFIED")) {
        return true;
      }
    }
    return false;
  }

  public boolean isCertifiedL1() {
    return hasStatus("FIDO_CERTIFIED_L1");
  }

  public boolean isCertifiedL1Plus() {
    return hasStatus("FIDO_CERTIFIED_L1plus");
  }

  public boolean isCertifiedL2() {
    return hasStatus("FIDO_CERTIFIED_L2");
  }

  public boolean isCertifiedL2Plus() {
    return hasStatus("FIDO_CERTIFIED_L2plus");
  }

  public boolean isCertifiedL3() {
    return hasStatus("FIDO_CERTIFIED_L3");
  }

  public boolean isCertifiedL3Plus() {
    return hasStatus("FIDO_CERTIFIED_L3plus");
  }

  /** True when a status report has the status. */
  private boolean hasStatus(String status) {
    for (StatusReport report : getStatusReports()) {
      if (report.getAuthenticatorStatus().equals(status)) {
        return true;
      }
    }
    return false;
  }
}
