package welroren.secsignerext;

/**
 * The data of a step's signer that a session met: the signer row and the signer's name, email,
 * mobile number, company and certificate (hex), as the signer gave them or signed with.
 */
public class StepSignerInfo {

  private final Long stepSignerId;
  private final String name;
  private final String email;
  private final String mobile;
  private final String company;
  private final String certificate;

  public StepSignerInfo(Long stepSignerId, String name, String email, String mobile, String company,
      String certificate) {
    this.stepSignerId = stepSignerId;
    this.name = name;
    this.email = email;
    this.mobile = mobile;
    this.company = company;
    this.certificate = certificate;
  }

  public Long getStepSignerId() {
    return stepSignerId;
  }

  public String getName() {
    return name;
  }

  public String getEmail() {
    return email;
  }

  public String getMobile() {
    return mobile;
  }

  public String getCompany() {
    return company;
  }

  public String getCertificate() {
    return certificate;
  }
}
