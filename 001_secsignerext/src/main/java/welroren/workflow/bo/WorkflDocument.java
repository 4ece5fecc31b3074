package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A document of a portfolio (table WorkflDocument): its bytes, its signature (the signed document
 * or the CMS signature) and the data the history records; its document pattern, whether it is
 * still valid (false: invalidated) and the form instance it was made from (a web form).
 */
public class WorkflDocument extends BusinessObject {

  private Long workflPortfolioId;
  private Long documentOrder;
  private String title;
  private Long docType;
  private String fileName;
  private String description;
  private Boolean mandatory;
  private byte[] data;
  private byte[] signature;
  // --- portfolio lists and mails
  private Long patternId;
  private Boolean valid;
  private Long formInstanceId;

  public void setPortfolioId(Long workflPortfolioId) {
    this.workflPortfolioId = workflPortfolioId;
  }

  public Long getDocumentOrder() {
    return documentOrder;
  }

  public String getTitle() {
    return title;
  }

  public Long getDocType() {
    return docType;
  }

  public String getFileName() {
    return fileName;
  }

  public String getDescription() {
    return description;
  }

  public Boolean isMandatory() {
    return mandatory;
  }

  public byte[] getDocumentBytes() {
    return data;
  }

  public byte[] getSignature() {
    return signature;
  }

  /** The document's id. */
  public Long getDocId() {
    return getId();
  }

  // --- portfolio lists and mails

  public Long getPortfolioId() {
    return workflPortfolioId;
  }

  public Long getPatternId() {
    return patternId;
  }

  public Boolean getValid() {
    return valid;
  }

  public void setFormInstanceId(Long formInstanceId) {
    this.formInstanceId = formInstanceId;
  }

  public Long getFormInstanceId() {
    return formInstanceId;
  }
}
