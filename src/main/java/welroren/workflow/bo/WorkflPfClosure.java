package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A closure of a portfolio (table WorkflPfClosure): an address mailed when the portfolio finishes
 * (onFinish) or is withdrawn (onWithdraw), with the link, title and subject of the mail and which
 * files its zip holds.
 */
public class WorkflPfClosure extends BusinessObject {

  private Long workflPortfolioId;
  // --- templates (WorkflowTemplateResource): the template whose portfolios it is given to
  private Long workflowId;
  private String emailAddress;
  private String link;
  private String title;
  private String subject;
  private Boolean addDocuments;
  private Boolean addSignatures;
  private Boolean addReport;
  private Boolean addProtocol;
  private Boolean onFinish;
  private Boolean onWithdraw;

  public void setPortfolioId(Long workflPortfolioId) {
    this.workflPortfolioId = workflPortfolioId;
  }

  public String getEmailAddress() {
    return emailAddress;
  }

  public String getLink() {
    return link;
  }

  public String getTitle() {
    return title;
  }

  public String getSubject() {
    return subject;
  }

  public Boolean getAddDocuments() {
    return addDocuments;
  }

  public Boolean getAddSignatures() {
    return addSignatures;
  }

  public Boolean getAddReport() {
    return addReport;
  }

  public Boolean getAddProtocol() {
    return addProtocol;
  }

  public void setOnFinish(Boolean onFinish) {
    this.onFinish = onFinish;
  }

  public void setOnWithdraw(Boolean onWithdraw) {
    this.onWithdraw = onWithdraw;
  }

  // --- templates (WorkflowTemplateResource)

  public void setWorkflowId(Long workflowId) {
    this.workflowId = workflowId;
  }
}
