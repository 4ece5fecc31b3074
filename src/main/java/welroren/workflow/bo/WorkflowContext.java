package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;

/**
 * The context a portfolio was started in (table WorkflowContext): the configuration (mail group)
 * its mails use, and its name.
 */
public class WorkflowContext extends BusinessObject {

  private Long orgId;
  private Long configId;
  // --- templates (WorkflowTemplateResource)
  private String name;
  // --- the external signer's wizard: the support of the context and its hours (days 1 Monday to 7)
  private String supportManual;
  private String supportWebsite;
  private String supportInfoText;
  private String supportEmail;
  private String supportPhone;
  private Integer startDay;
  private Integer endDay;
  private Integer startHour;
  private Integer endHour;
  private String language;

  public void setOrgId(Long orgId) {
    this.orgId = orgId;
  }

  public Long getConfigId() {
    return configId;
  }

  // --- templates (WorkflowTemplateResource)

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  // --- the external signer's wizard

  public String getSupportManual() {
    return supportManual;
  }

  public String getSupportWebsite() {
    return supportWebsite;
  }

  /** The support text with the tokens {supportemail}, {supportstartday}, ... */
  public String getSupportInfoText() {
    return supportInfoText;
  }

  public String getSupportEmail() {
    return supportEmail;
  }

  public String getSupportPhone() {
    return supportPhone;
  }

  public Integer getStartDay() {
    return startDay;
  }

  public Integer getEndDay() {
    return endDay;
  }

  public Integer getStartHour() {
    return startHour;
  }

  public Integer getEndHour() {
    return endHour;
  }

  /** The language of the support text. */
  public String getLanguage() {
    return language;
  }
}
