package welroren.secpki.bo;

import welroren.pdf.PDFAnnotationDataItem;
import welroren.pdf.formfield.PDFFormFieldDataItem;

/**
 * A document to sign and, once signed, its signature: the signature format (3 PDF, 4 XML,
 * otherwise a detached CMS signature), the id of the process item it belongs to, for PDF documents
 * the annotations and form field values, and the validation data the signer returned.
 */
public class DocumentSig {

  private byte[] document;
  private String description;
  private int signatureFormatType;
  private Long documentID;
  private PDFAnnotationDataItem[] pdfAnnotations;
  private PDFFormFieldDataItem[] pdfFormFields;
  private boolean pdfFormFieldsReadOnly;
  private boolean useLegacyEtsiTs101903Format;
  private byte[] signature;
  private String signatureFileName;
  private byte[][] ocspResponses;

  public byte[] getDocument() {
    return document;
  }

  public void setDocument(byte[] document) {
    this.document = document;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public int getSignatureFormatType() {
    return signatureFormatType;
  }

  public void setSignatureFormatType(int signatureFormatType) {
    this.signatureFormatType = signatureFormatType;
  }

  public Long getDocumentID() {
    return documentID;
  }

  public void setDocumentID(Long documentID) {
    this.documentID = documentID;
  }

  public PDFAnnotationDataItem[] getPDFAnnotations() {
    return pdfAnnotations;
  }

  public void setPDFAnnotations(PDFAnnotationDataItem[] pdfAnnotations) {
    this.pdfAnnotations = pdfAnnotations;
  }

  public PDFFormFieldDataItem[] getPdfFormFields() {
    return pdfFormFields;
  }

  public void setPdfFormFields(PDFFormFieldDataItem[] pdfFormFields) {
    this.pdfFormFields = pdfFormFields;
  }

  public boolean isPdfFormFieldsReadOnly() {
    return pdfFormFieldsReadOnly;
  }

  public void setPdfFormFieldsReadOnly(boolean pdfFormFieldsReadOnly) {
    this.pdfFormFieldsReadOnly = pdfFormFieldsReadOnly;
  }

  /** True for XAdES signatures in the namespace of ETSI TS 101 903 v1.3.2. */
  public boolean isUseLegacyEtsiTs101903Format() {
    return useLegacyEtsiTs101903Format;
  }

  public void setUseLegacyEtsiTs101903Format(boolean useLegacyEtsiTs101903Format) {
    this.useLegacyEtsiTs101903Format = useLegacyEtsiTs101903Format;
  }

  /** The signed document (PDF, XML) or the detached signature. */
  public byte[] getSignature() {
    return signature;
  }

  public void setSignature(byte[] signature) {
    this.signature = signature;
  }

  public String getSignatureFileName() {
    return signatureFileName;
  }

  public byte[][] getOcspResponses() {
    return ocspResponses;
  }
}
