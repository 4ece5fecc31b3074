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
  private DataStream dataStream;
  private byte[] contentBytes;
  private boolean includeSignerCertificate = true;
  private boolean revocationSkipped;
  private boolean pdfaRequired;
  private Boolean pdfLocked = Boolean.FALSE;
  private PdfFormField[] signatureAppearance;
  private Long signatureSize;
  private boolean enveloping;
  private boolean enveloped = true;
  private Integer insertIndex;
  private String signatureId;
  private String referenceUri;
  private XmlTransforms.XmlTransformType transformOptions = XmlTransforms.XmlTransformType.ENVELOPED_SIG;
  private XPathTransformFilter[] xmlFilters = new XPathTransformFilter[0];
  private String xmlParentPath;
  private String xmlPrefix;
  private String policyId;
  private String policyUri;
  private Connection connection;
  private byte[] requestData;
  private String requestInfo;
  private byte[] rawData;
  private boolean databaseStore;
  private boolean hashTreeStored;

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

  /** The document as a stream; null: the document is given as bytes. */
  public DataStream getDataStream() {
    return dataStream;
  }

  public void setDataStream(DataStream dataStream) {
    this.dataStream = dataStream;
  }

  /** A signature or signed document to add the signature to; null: none. */
  public byte[] getContentBytes() {
    return contentBytes;
  }

  public void setContentBytes(byte[] contentBytes) {
    this.contentBytes = contentBytes;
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
    return includeSignerCertificate;
  }

  public void setIncludeSignerCertificate(boolean includeSignerCertificate) {
    this.includeSignerCertificate = includeSignerCertificate;
  }

  public boolean isRevocationSkipped() {
    return revocationSkipped;
  }

  public void setRevocationSkipped(boolean revocationSkipped) {
    this.revocationSkipped = revocationSkipped;
  }

  public boolean isPdfaRequired() {
    return pdfaRequired;
  }

  public void setPdfaRequired(boolean pdfaRequired) {
    this.pdfaRequired = pdfaRequired;
  }

  /** Whether the PDF's form fields become read-only. */
  public Boolean isPdfLocked() {
    return pdfLocked;
  }

  public void setPdfLocked(Boolean pdfLocked) {
    this.pdfLocked = pdfLocked;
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
    return signatureAppearance;
  }

  public void setSignatureAppearance(PdfFormField[] signatureAppearance) {
    this.signatureAppearance = signatureAppearance;
  }

  /** The size asked for the signature in the PDF; null: the estimate. */
  public Long getSignatureSize() {
    return signatureSize;
  }

  public void setSignatureSize(Long signatureSize) {
    this.signatureSize = signatureSize;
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

  /** An enveloping XML signature (the document inside it); by default an enveloped one. */
  public boolean isEnveloping() {
    return enveloping;
  }

  public void setEnveloping(boolean enveloping) {
    this.enveloping = enveloping;
  }

  public boolean isEnveloped() {
    return enveloped;
  }

  public void setEnveloped(boolean enveloped) {
    this.enveloped = enveloped;
  }

  /** Where the signature goes among the children of its parent; null: last. */
  public Integer getInsertIndex() {
    return insertIndex;
  }

  public void setInsertIndex(Integer insertIndex) {
    this.insertIndex = insertIndex;
  }

  /** The Id of the XML signature; null: one of its reference. */
  public String getSignatureId() {
    return signatureId;
  }

  public void setSignatureId(String signatureId) {
    this.signatureId = signatureId;
  }

  /** The XML signature's reference; null: the whole document. */
  public String getReferenceUri() {
    return referenceUri;
  }

  public void setReferenceUri(String referenceUri) {
    this.referenceUri = referenceUri;
  }

  public XmlTransforms.XmlTransformType getTransformOptions() {
    return transformOptions;
  }

  public void setTransformOptions(XmlTransforms.XmlTransformType transformOptions) {
    this.transformOptions = transformOptions;
  }

  /** The XPath filters of the XML signature's reference. */
  public XPathTransformFilter[] getXmlFilters() {
    return xmlFilters;
  }

  public void setXmlFilters(XPathTransformFilter[] xmlFilters) {
    this.xmlFilters = xmlFilters;
  }

  /** The XPath of the XML signature's parent; null: the root element. */
  public String getXmlParentPath() {
    return xmlParentPath;
  }

  public void setXmlParentPath(String xmlParentPath) {
    this.xmlParentPath = xmlParentPath;
  }

  /** The prefix of the XML signature's namespace; null: "dsig". */
  public String getXmlPrefix() {
    return xmlPrefix;
  }

  public void setXmlPrefix(String xmlPrefix) {
    this.xmlPrefix = xmlPrefix;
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
    return policyId;
  }

  public void setPolicyId(String policyId) {
    this.policyId = policyId;
  }

  public String getPolicyUri() {
    return policyUri;
  }

  public void setPolicyUri(String policyUri) {
    this.policyUri = policyUri;
  }

  /** The database connection the sign unit checks for an earlier signature with; null: none. */
  public Connection getConnection() {
    return connection;
  }

  public void setConnection(Connection connection) {
    this.connection = connection;
  }

  /** The encoded request, archived with the signature; null: none. */
  public byte[] getRequestData() {
    return requestData;
  }

  public void setRequestData(byte[] requestData) {
    this.requestData = requestData;
  }

  public String getRequestInfo() {
    return requestInfo;
  }

  public void setRequestInfo(String requestInfo) {
    this.requestInfo = requestInfo;
  }

  /** The raw data whose hash is archived, when there is no document; null: none. */
  public byte[] getRawData() {
    return rawData;
  }

  public void setRawData(byte[] rawData) {
    this.rawData = rawData;
  }

  /** Whether the signature is stored in the database (and its request there). */
  public boolean isDatabaseStore() {
    return databaseStore;
  }

  public void setDatabaseStore(boolean databaseStore) {
    this.databaseStore = databaseStore;
  }

  public boolean isHashTreeStored() {
    return hashTreeStored;
  }

  public void setHashTreeStored(boolean hashTreeStored) {
    this.hashTreeStored = hashTreeStored;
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
