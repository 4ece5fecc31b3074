package welroren.workflow.bo;

import java.util.Date;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.DocumentRecord;
import welroren.secsignersigg.WorkflowDocumentHolder;

/**
 * A document of a portfolio (table WorkflDocument): its bytes, its signature (the signed document
 * or the CMS signature) and the data the history records; its document pattern, whether it is
 * still valid (false: invalidated) and the form instance it was made from (a web form).
 */
public class WorkflDocument extends BusinessObject implements DocumentRecord, WorkflowDocumentHolder {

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
  // --- invalidation
  private byte[] previewData;
  private Date invalidationDate;
  private Long modifiedBy;
  private Date modifiedDate;
  // --- the signing services (RemoteSignatureService): the signed file's name, the file holding the
  // content outside the row
  private String signatureFileName;
  private transient String contentFilePath;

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

  // --- invalidation

  /** True for an invalidated document (not valid), null when the validity is not set. */
  @Override
  public Boolean isInvalidated() {
    return valid == null ? null : !valid;
  }

  public void setInvalidated(Boolean invalidated) {
    this.valid = invalidated == null ? null : !invalidated;
  }

  public void setInvalidationDate(Date invalidationDate) {
    this.invalidationDate = invalidationDate;
  }

  public void setData(byte[] data) {
    this.data = data;
  }

  public void setPreviewData(byte[] previewData) {
    this.previewData = previewData;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public void setModifiedBy(Long modifiedBy) {
    this.modifiedBy = modifiedBy;
  }

  public void setModifiedDate(Date modifiedDate) {
    this.modifiedDate = modifiedDate;
  }

  // --- the signing services (RemoteSignatureService)

  public String getSignatureFileName() {
    return signatureFileName;
  }

  /** The key of the document in caches: its id. */
  public String getKey() {
    return String.valueOf(getId());
  }

  public void setContent(byte[] content) {
    this.data = content;
  }

  /** The file that holds the content instead of the row, null for none. */
  public String getContentFilePath() {
    return contentFilePath;
  }

  public void setContentFilePath(String contentFilePath) {
    this.contentFilePath = contentFilePath;
  }
}
