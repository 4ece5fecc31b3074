package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;

/**
 * The signature annotation options of a portfolio for one annotation (table WfPfAnnotOptions),
 * which override the annotation's own where set.
 */
public class WfPfAnnotOptions extends BusinessObject {

  private Long workflPortfolioId;
  private Long sigAnnotationId;
  private Boolean showContactInfo;
  private Boolean showDateTime;
  private Boolean showReason;
  private String reason;

  public void setWorkflPortfolioId(Long workflPortfolioId) {
    this.workflPortfolioId = workflPortfolioId;
  }

  public Long getSigAnnotationId() {
    return sigAnnotationId;
  }

  public Boolean getShowContactInfo() {
    return showContactInfo;
  }

  public Boolean getShowDateTime() {
    return showDateTime;
  }

  public Boolean getShowReason() {
    return showReason;
  }

  public String getReason() {
    return reason;
  }
}
