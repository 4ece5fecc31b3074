package welroren.secsignersigg;

import org.json.JSONObject;

/**
 * A status report of a FIDO metadata entry: the authenticator's status (e.g. FIDO_CERTIFIED_L1,
 * REVOKED) from its effective date on, with the certification's details. Reports are ordered by
 * their effective dates (ISO dates), the earliest first.
 */
public class StatusReport implements Comparable<StatusReport> {

  private final JSONObject report;

  public StatusReport(JSONObject report) {
    this.report = report;
  }

  public String getAuthenticatorStatus() {
    return report.optString("status");
  }

  public String getEffectiveDate() {
    return report.optString("effectiveDate");
  }

  public String getAuthenticatorVersion() {
    return report.optString("authenticatorVersion");
  }

  public String getCertificate() {
    return report.optString("certificate");
  }

  public String getUrl() {
    return report.optString("url");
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

  @Override
  public int compareTo(StatusReport other) {
    return getEffectiveDate().compareTo(other.getEffectiveDate());
  }
}
