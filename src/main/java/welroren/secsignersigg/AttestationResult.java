package welroren.secsignersigg;

import java.util.List;

/**
 * What a verifier found in an attestation statement: the attestation type, whether the statement
 * was verified, the certificates of x5c and what the attestation certificate tells of the device.
 */
public class AttestationResult {

  private AttestationType type;
  private boolean verified;
  private List<byte[]> certificates;
  private String organization;
  private String country;
  private String commonName;
  private String manufacturer;
  private byte[] aikCertId;
  private String vendor;
  private byte[] aaguid;
  private String deviceType;

  public AttestationType getType() {
    return type;
  }

  public void setType(AttestationType type) {
    this.type = type;
  }

  public boolean isVerified() {
    return verified;
  }

  public void setVerified(boolean verified) {
    this.verified = verified;
  }

  /** The DER encodings of the certificates, attestation certificate first. */
  public List<byte[]> getCertificates() {
    return certificates;
  }

  public void setCertificates(List<byte[]> certificates) {
    this.certificates = certificates;
  }

  public String getOrganization() {
    return organization;
  }

  public void setOrganization(String organization) {
    this.organization = organization;
  }

  public String getCountry() {
    return country;
  }

  public void setCountry(String country) {
    this.country = country;
  }

  public String getCommonName() {
    return commonName;
  }

  public void setCommonName(String commonName) {
    this.commonName = commonName;
  }

  public void setManufacturer(String manufacturer) {
    this.manufacturer = manufacturer;
  }

  public void setAikCertId(byte[] aikCertId) {
    this.aikCertId = aikCertId;
  }

  public void setVendor(String vendor) {
    this.vendor = vendor;
  }

  public void setAaguid(byte[] aaguid) {
    this.aaguid = aaguid;
  }

  public void setDeviceType(String deviceType) {
    this.deviceType = deviceType;
  }
}
