package welroren.secsignersigg;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import welroren.pdf.PDFAnnotationDataItem;
import welroren.secsignerext.PdfDocument;

/**
 * A document of a signature process: its content (or the id of the workflow document holding it),
 * name, item id in the process and workflow item it stands for; for signing its annotations, form
 * field values, hash algorithm and time; once signed, the signature (the signed document or the
 * detached signature) and its file name. A remote signature also keeps the hash it sent and what
 * it needs to embed the signature it gets back.
 */
public class DocumentItem {

  private byte[] content;
  private String fileName;
  private byte[] signature;
  private String signatureFileName;
  private Long documentId;
  private Long itemId;
  private int actionType;
  private WorkflowItemRef itemRef;
  private PDFAnnotationDataItem[] annotations;
  private PdfDocument pdfDocument;
  private Integer hashAlgorithm;
  private PdfFormField[] formFields;
  private String xmlSignatureId;
  private Map<String, Queue<String>> namespaceMapping;
  private Object signMeDocument;
  private byte[] hashToSign;
  private Digester digester;
  private Date signingTime;
  private Long time;
  private boolean formFieldsReadOnly;

  /** The file name of the document. */
  public void setName(String name) {
    this.fileName = name;
  }

  void setItemId(Long itemId) {
    this.itemId = itemId;
  }

  public Boolean getFormFieldsReadOnly() {
    return formFieldsReadOnly;
  }

  /** The signing time noted for a remote signature, in milliseconds; null when none is. */
  public Long getDefaultTime() {
    return signingTime == null ? null : signingTime.getTime();
  }

  /** The bytes of the documents' contents, those held by id not counted. */
  public static long getTotalSize(List<DocumentItem> documents) {
    return documents == null ? 0 : documents.stream().mapToLong(d -> d.content == null ? 0 : d.content.length).sum();
  }

  public byte[] getContent() {
    return content;
  }

  public void setContent(byte[] content) {
    this.content = content;
  }

  public String getFileName() {
    return fileName;
  }

  public byte[] getSignature() {
    return signature;
  }

  public void setSignature(byte[] signature) {
    this.signature = signature;
  }

  public String getSignatureFileName() {
    return signatureFileName;
  }

  public void setSignatureFileName(String signatureFileName) {
    this.signatureFileName = signatureFileName;
  }

  public Long getDocumentId() {
    return documentId;
  }

  public Long getItemId() {
    return itemId;
  }

  public int getActionType() {
    return actionType;
  }

  /** The workflow action type the document is signed for (e.g. 9 a qualified remote signature). */
  public void setActionType(int actionType) {
    this.actionType = actionType;
  }

  public WorkflowItemRef getItemRef() {
    return itemRef;
  }

  public void setItemRef(WorkflowItemRef itemRef) {
    this.itemRef = itemRef;
  }

  public PDFAnnotationDataItem[] getAnnotations() {
    return annotations;
  }

  public void setAnnotations(PDFAnnotationDataItem[] annotations) {
    this.annotations = annotations;
  }

  public PdfDocument getPdfDocument() {
    return pdfDocument;
  }

  public void setPdfDocument(PdfDocument pdfDocument) {
    this.pdfDocument = pdfDocument;
  }

  public Integer getHashAlgorithm() {
    return hashAlgorithm;
  }

  public void setHashAlgorithm(Integer hashAlgorithm) {
    this.hashAlgorithm = hashAlgorithm;
  }

  public PdfFormField[] getFormFields() {
    return formFields;
  }

  public String getXmlSignatureId() {
    return xmlSignatureId;
  }

  public void setXmlSignatureId(String xmlSignatureId) {
    this.xmlSignatureId = xmlSignatureId;
  }

  public Map<String, Queue<String>> getNamespaceMapping() {
    return namespaceMapping;
  }

  public void setNamespaceMapping(Map<String, Queue<String>> namespaceMapping) {
    this.namespaceMapping = namespaceMapping;
  }

  public void setSignMeDocument(Object signMeDocument) {
    this.signMeDocument = signMeDocument;
  }

  /** The description of the document that sign-me signs (see SignMeHelper.createDocument). */
  public Object getSignMeDocument() {
    return signMeDocument;
  }

  public byte[] getHashToSign() {
    return hashToSign;
  }

  public void setHashToSign(byte[] hashToSign) {
    this.hashToSign = hashToSign;
  }

  public Digester getDigester() {
    return digester;
  }

  public void setDigester(Digester digester) {
    this.digester = digester;
  }

  public Date getSigningTime() {
    return signingTime;
  }

  public void setSigningTime(Date signingTime) {
    this.signingTime = signingTime;
  }

  public Long getTime() {
    return time;
  }

  public void setTime(Long time) {
    this.time = time;
  }
}
