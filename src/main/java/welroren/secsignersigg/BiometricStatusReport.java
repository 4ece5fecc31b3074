package welroren.secsignersigg;

import org.json.JSONObject;

/**
 * A biometric status report of a FIDO metadata entry: the certification level of a modality
 * (e.g. fingerprint) of the authenticator's biometric component.
 */
public class BiometricStatusReport {

  private final JSONObject report;

  public BiometricStatusReport(JSONObject report) {
    this.report = report;
  }

  public String getCertLevel() {
    return report.optString("certLevel");
  }

  public String getEffectiveDate() {
    return report.optString("effectiveDate");
  }

  public String getModality() {
    return report.optString("modality");
  }

  public String getCertificationDescriptor() {
    return report.optString("certificationDescriptor");
  }

  public String getCertificateNumber() {
    return report.optString("certificateNumber");
  }

  public String getCertificationPolicyVersion() {
    return report.optString("certificationPolicyVersion");
  }

  public String getCertificationRequirementsVersion() {
    return report.optString("certificationRequirementsVersion");
  }
}
