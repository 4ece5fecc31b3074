/*
 * Copies a portfolio document into a history row through setters only. docId, documentOrder,
 * title, docType, fileName and description match WorkflDocument's getters in type. The hashes,
 * signer certificate and name, verification status, signing date and PDF content are set on their
 * own.
 */
package welroren.workflow.bo;

import java.util.Date;

import welroren.secsignerext.BusinessObject;

/**
 * A document of the portfolio at a history row (table WorkflDocHistory): its data and access,
 * the SHA-256 of the document and its signature, and the first signer's certificate.
 */
public class WorkflDocHistory extends BusinessObject {

  /**
   * The history row that this document copy belongs to.
   */
  private Long workflowHistoryId;
  /**
   * Takes the document's own id, which WorkflDocument.getDocId returns through getId.
   */
  private Long docId;
  private Long documentOrder;
  private String title;
  private Long docType;
  private String fileName;
  private String description;
  /**
   * These are Boolean objects, so a null flag is kept as given rather than turned into false.
   */
  private Boolean selected;
  private Boolean viewable;
  private Boolean signable;
  /**
   * Each hash is kept as a String next to a companion Text field. Both are set independently, and
   * nothing here checks that they agree.
   */
  private String documentHash;
  private String documentHashText;
  private String signatureHash;
  private String signatureHashText;
  private String signerCertificate;
  private String signerName;
  /**
   * An Integer code; no values for it are defined in this class.
   */
  private Integer verifyStatus;
  private Date signingDate;
  /**
   * Held as a String, while WorkflDocument keeps its bytes as byte[], so a caller must convert the
   * content before setting it.
   */
  private String pdfContent;

  public void setWorkflowHistoryId(Long workflowHistoryId) {
    this.workflowHistoryId = workflowHistoryId;
  }

  public void setDocId(Long docId) {
    this.docId = docId;
  }

  public void setDocumentOrder(Long documentOrder) {
    this.documentOrder = documentOrder;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setDocType(Long docType) {
    this.docType = docType;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setSelected(Boolean selected) {
    this.selected = selected;
  }

  public void setViewable(Boolean viewable) {
    this.viewable = viewable;
  }

  public void setSignable(Boolean signable) {
    this.signable = signable;
  }

  public void setDocumentHash(String documentHash) {
    this.documentHash = documentHash;
  }

  public void setDocumentHashText(String documentHashText) {
    this.documentHashText = documentHashText;
  }

  public void setSignatureHash(String signatureHash) {
    this.signatureHash = signatureHash;
  }

  public void setSignatureHashText(String signatureHashText) {
    this.signatureHashText = signatureHashText;
  }

  public void setSignerCertificate(String signerCertificate) {
    this.signerCertificate = signerCertificate;
  }

  public void setSignerName(String signerName) {
    this.signerName = signerName;
  }

  public void setVerifyStatus(Integer verifyStatus) {
    this.verifyStatus = verifyStatus;
  }

  public void setSigningDate(Date signingDate) {
    this.signingDate = signingDate;
  }

  public void setPdfContent(String pdfContent) {
    this.pdfContent = pdfContent;
  }
}
