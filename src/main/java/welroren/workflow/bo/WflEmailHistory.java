package welroren.workflow.bo;

import java.util.Date;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.DocumentType;

/**
 * A mail the workflow sent (table WflEmailHistory): when, to which address and user, its type
 * (EmailType) and message id, the portfolio and step, and the document it carried, if any.
 */
public class WflEmailHistory extends BusinessObject {

  private Date sendDate;
  private String emailAddress;
  private Integer emailType;
  private String messageId;
  private Long workflPortfolioId;
  private Long workflPfStepId;
  private Long workflDocumentId;
  private String documentName;
  private String documentType;
  private Long recipientId;

  public void setSendDate(Date sendDate) {
    this.sendDate = sendDate;
  }

  public void setEmailAddress(String emailAddress) {
    this.emailAddress = emailAddress;
  }

  public void setEmailType(Integer emailType) {
    this.emailType = emailType;
  }

  public void setMessageId(String messageId) {
    this.messageId = messageId;
  }

  public void setPortfolioId(Long workflPortfolioId) {
    this.workflPortfolioId = workflPortfolioId;
  }

  public void setStepId(Long workflPfStepId) {
    this.workflPfStepId = workflPfStepId;
  }

  public void setDocumentId(Long workflDocumentId) {
    this.workflDocumentId = workflDocumentId;
  }

  public void setDocumentName(String documentName) {
    this.documentName = documentName;
  }

  /** Stored by the type's name. */
  public void setDocumentType(DocumentType documentType) {
    this.documentType = documentType.name();
  }

  public void setRecipientId(Long recipientId) {
    this.recipientId = recipientId;
  }
}
