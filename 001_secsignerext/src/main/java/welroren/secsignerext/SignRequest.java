package welroren.secsignerext;

import java.sql.Connection;
import java.util.List;

import welroren.pdf.PDFAnnotationDataItem;
import welroren.secsignersigg.PdfFormField;
import welroren.secsignersigg.XmlTransforms;
import welroren.xml.dsig.XPathTransformFilter;

/**
 * A document (or the hash of one) to be signed by a {@link SignUnit}, the settings of its signature
 * and, once signed, the signed document: a CMS SignedData (format 0), the PDF with its signature
 * (3, PAdES), the XML document with its signature (4, XAdES) or the TIFF with a signature per page
 * (6). A request of the hash alone is signed detached.
 */
public class SignRequest {

  private byte[] documentBytes;
  private final String fileName;
  private final int format;
  private final String hashAlgorithm;
  private final byte[] hash;
  private boolean includeDocument;
  private boolean embedded;
  private boolean pssRequested;
  private boolean pssUsed;
  private String hashAlgName;
  private Digest digestAlgorithm;
  private PDFAnnotationDataItem[] annotationItems;
  private List<?> hashes;
  private PdfDocument pdfDocument;
  private TiffDocument tiffDocument;
  private XmlElement xmlDocument;
  private XmlSignature xmlSigner;
  private byte[] signedDocument;
  private String errorMessage;
  private List<?> certificateChains;

  /**
   * @param document the document to sign
   * @param fileName its file name
   * @param format 0 CMS, 3 PAdES, 4 XAdES, 6 TIFF
   */
  public SignRequest(byte[] document, String fileName, int format) {
    this.documentBytes = document;
    this.fileName = fileName;
    this.format = format;
    this.hashAlgorithm = null;
    this.hash = null;
  }

  /**
   * A request of the hash of a document, signed detached (CMS).
   *
   * @param hashAlgorithm the hash's algorithm, e.g. "SHA-256"
   */
  public SignRequest(String hashAlgorithm, byte[] hash, String fileName) {
    this.fileName = fileName;
    this.format = 0;
    this.hashAlgorithm = hashAlgorithm;
    this.hash = hash;
  }

  public byte[] getDocumentBytes() {
    return documentBytes;
  }

  public void setDocumentBytes(byte[] documentBytes) {
    this.documentBytes = documentBytes;
  }

  /** The document as a stream: none, the document is given as bytes. */
  public DataStream getDataStream() {
    return null;
  }

  /** A signature or signed document to add the signature to: none. */
  public byte[] getContentBytes() {
    return null;
  }

  public String getFileName() {
    return fileName;
  }

  public int getFormat() {
    return format;
  }

  /** The hash algorithm asked for: the one of a hash given, else null (the card's). */
  public String getRequestedHashAlg() {
    return hashAlgorithm;
  }

  private byte[] hashOf(String algorithm) {
    return algorithm.equals(hashAlgorithm) ? hash : null;
  }

  public byte[] getSha256Digest() {
    return hashOf("SHA-256");
  }

  public byte[] getSha384Digest() {
    return hashOf("SHA-384");
  }

  public byte[] getSha512Digest() {
    return hashOf("SHA-512");
  }

  public byte[] getSha224Hash() {
    return hashOf("SHA-224");
  }

  public byte[] getSha384Hash() {
    return hashOf("SHA-384");
  }

  public byte[] getSha3_256Hash() {
    return hashOf("SHA3-256");
  }

  public byte[] getSha3_384Hash() {
    return hashOf("SHA3-384");
  }

  public byte[] getSha3_512Hash() {
    return hashOf("SHA3-512");
  }

  public byte[] getRipeMd160Hash() {
    return hashOf("RIPEMD160");
  }

  public byte[] getHashFunctionDigest() {
    return hashOf("SHA-1");
  }

  public void setHashAlgName(String hashAlgName) {
    this.hashAlgName = hashAlgName;
  }

  public Digest getDigestAlgorithm() {
    return digestAlgorithm;
  }

  public void setDigestAlgorithm(Digest digestAlgorithm) {
    this.digestAlgorithm = digestAlgorithm;
  }

  public boolean isPssRequested() {
    return pssRequested;
  }

  /** Asks for RSA-PSS, which is used when the card supports it. */
  public void setPssRequested(boolean pssRequested) {
    this.pssRequested = pssRequested;
  }

  public boolean isPssUsed() {
    return pssUsed;
  }

  public void setPssPadding(boolean pssUsed) {
    this.pssUsed = pssUsed;
  }

  /** Whether the document goes into the CMS signature. */
  public boolean isIncludeDocument() {
    return includeDocument;
  }

  public void setIncludeDocument(boolean includeDocument) {
    this.includeDocument = includeDocument;
  }

  /** Whether the signature goes into the document (PDF). */
  public boolean isEmbeddedInDocument() {
    return embedded;
  }

  public void setEmbedded(boolean embedded) {
    this.embedded = embedded;
  }

  public boolean isIncludeSignerCertificate() {
    return true;
  }

  public boolean isRevocationSkipped() {
    return false;
  }

  public boolean isPdfaRequired() {
    return false;
  }

  /** Whether the PDF's form fields become read-only. */
  public Boolean isPdfLocked() {
    return Boolean.FALSE;
  }

  /** The visible signatures of a PDF; null: none. */
  public PDFAnnotationDataItem[] getAnnotationItems() {
    return annotationItems;
  }

  public void setAnnotationItems(PDFAnnotationDataItem[] annotationItems) {
    this.annotationItems = annotationItems;
  }

  /** The values of the PDF's form fields set when it is signed; null: none. */
  public PdfFormField[] getSignatureAppearance() {
    return null;
  }

  /** The size asked for the signature in the PDF; null: the estimate. */
  public Long getSignatureSize() {
    return null;
  }

  public List<?> getHashes() {
    return hashes;
  }

  public void setHashes(List<?> hashes) {
    this.hashes = hashes;
  }

  public PdfDocument getPdfDocument() {
    return pdfDocument;
  }

  public void setPdfDocument(PdfDocument pdfDocument) {
    this.pdfDocument = pdfDocument;
  }

  public TiffDocument getTiffDocument() {
    return tiffDocument;
  }

  public void setTiffDocument(TiffDocument tiffDocument) {
    this.tiffDocument = tiffDocument;
  }

  /** An enveloping XML signature (the document inside it): no, an enveloped one. */
  public boolean isEnveloping() {
    return false;
  }

  public boolean isEnveloped() {
    return true;
  }

  /** Where the signature goes among the children of its parent; null: last. */
  public Integer getInsertIndex() {
    return null;
  }

  /** The Id of the XML signature; null: one of its reference. */
  public String getSignatureId() {
    return null;
  }

  /** The XML signature's reference; null: the whole document. */
  public String getReferenceUri() {
    return null;
  }

  public XmlTransforms.XmlTransformType getTransformOptions() {
    return XmlTransforms.XmlTransformType.ENVELOPED_SIG;
  }

  /** The XPath filters of the XML signature's reference. */
  public XPathTransformFilter[] getXmlFilters() {
    return new XPathTransformFilter[0];
  }

  /** The XPath of the XML signature's parent; null: the root element. */
  public String getXmlParentPath() {
    return null;
  }

  /** The prefix of the XML signature's namespace; null: "dsig". */
  public String getXmlPrefix() {
    return null;
  }

  public XmlElement getXmlDocument() {
    return xmlDocument;
  }

  public void setXmlDocument(XmlElement xmlDocument) {
    this.xmlDocument = xmlDocument;
  }

  public XmlSignature getXmlSigner() {
    return xmlSigner;
  }

  public void setXmlBuilder(XmlSignature xmlSigner) {
    this.xmlSigner = xmlSigner;
  }

  public String getPolicyId() {
    return null;
  }

  public String getPolicyUri() {
    return null;
  }

  /** The database connection the sign unit checks for an earlier signature with; none. */
  public Connection getConnection() {
    return null;
  }

  /** The encoded request, archived with the signature; none. */
  public byte[] getRequestData() {
    return null;
  }

  public String getRequestInfo() {
    return null;
  }

  /** The raw data whose hash is archived, when there is no document; none. */
  public byte[] getRawData() {
    return null;
  }

  /** Whether the signature is stored in the database (and its request there). */
  public boolean isDatabaseStore() {
    return false;
  }

  public boolean isHashTreeStored() {
    return false;
  }

  /** The signed document: the PDF, XML or TIFF with the signature, else the CMS SignedData. */
  public byte[] getSignedDocument() {
    return signedDocument;
  }

  public void setSignedDocument(byte[] signedDocument) {
    this.signedDocument = signedDocument;
  }

  /** What the document's check found (e.g. PDF/A), null for nothing. */
  public String getErrorMessage() {
    return errorMessage;
  }

  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }

  /** The certificate chains the verification of the signature built. */
  public void setCertificateChains(List<?> certificateChains) {
    this.certificateChains = certificateChains;
  }
}
