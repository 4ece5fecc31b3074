package welroren.secsignerext;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

/**
 * A CMS signed data with CAdES attributes and archive time-stamp hash indexes (ETSI EN 319 122-1):
 * its signers, certificates and attributes, the making of signers and their verification.
 * Parameters named digId are signer indexes or unused.
 */
public interface AtsSignedDataApi {

  /** Adds a certificate (null: none) to the certificates. */
  void addCertificate(OcspResponseSource cert, int digId) throws ParseException;

  /** Adds the certificate of a signer to the certificates. */
  void addSignerInfo(CertificateHolder cert);

  /** Adds a CRL to the revocation information. */
  void addRevocationInfo(CrlRevocationSource record, int digId);

  /** The digest of the data with the first digest algorithm. */
  byte[] hashContent(byte[] in, int digId);

  /** The digests of the certificates with the first digest algorithm. */
  byte[][] getCertDigests(int digId);

  SignerInfoBlock[] getSignerInfos(int digId);

  void addAuthAttribute(SignerAttribute a, int index) throws ParseException;

  void addUnauthAttribute(SignerAttribute a, int index) throws ParseException;

  /** The certificate of the signer; null when the certificates lack it. */
  CertificateHolder getSignerInfo(int index) throws ParseException;

  byte[] getSignatureBytes(int index) throws ParseException;

  /** A new digest of the signer's digest algorithm. */
  Digest getDigester(int index) throws ParseException;

  CertificateHolder getSignerCertificate(int index) throws ParseException;

  int getSignerCount();

  Date getSigningTime(int index) throws ParseException;

  /** The distinguished name of the issuer of the signer's certificate. */
  String getIssuerName(int index) throws ParseException;

  /** The common name of the subject of the signer's certificate. */
  String getSubjectName(int index) throws ParseException;

  /** The distinguished name of the subject of the signer's certificate. */
  String getSignerDn(int index) throws ParseException;

  String getPolicyId(int index) throws ParseException;

  /** The roles, restrictions and other attributes of the signer's certificates as text. */
  String[] getAttributeStrings(int index);

  String getPolicyUri(int index) throws ParseException;

  /** The encapsulated content; null when it is detached. */
  byte[] getSignedDataBytes() throws IOException;

  byte[] getCertChain(int dummy) throws IOException;

  /** The DER encoding of the signer's signed attributes. */
  byte[] getSignedAttributes(int index) throws IOException, ParseException;

  byte[] getCertChainBytes(int index) throws IOException;

  /** True when the content is encapsulated. */
  boolean hasCertificates();

  boolean isTimestamped(int index);

  Date getTimestampTime(int index);

  SignerAttribute[] getSignedAttributesArray(int index);

  SignerAttribute[] getUnsignedAttributes(int index);

  /** The signer's unsigned attribute values, each as an attribute of its own. */
  SignerAttribute[] getAttributesOf(int index);

  /** True when the hash index of the unsigned attribute value covers all the signed data holds. */
  boolean validateHashIndex(int index, int attrIndex) throws ParseException;

  /** The ATSHashIndexV3 of the first signer. */
  AtsHashIndex buildHashIndex() throws ParseException;

  /** The archive time-stamp's message imprint with the hash index of the unsigned attribute value. */
  byte[] signWithIndex(int index, byte[] in, int signerIndex) throws ParseException;

  /** The archive time-stamp's message imprint with the hash index. */
  byte[] signWithHashIndex(AtsHashIndex index, byte[] key, int signerIndex);

  boolean isRevoked(int digId);

  /** Refuses content that is not data. */
  void checkContent() throws ParseException;

  boolean verifyTimestamp(int sigId, byte[] tsInput, DataStream predefTsInput, byte[] messageImprint, Date timeStamp,
      Date from, boolean annotate, List<VerificationMessage> log) throws IOException, ParseException, HashExpiredException;

  /**
   * @param data the hash of the detached content
   */
  boolean verifySignature(int sigId, byte[] data, Date ts, boolean compOnlAtTime, List<VerificationMessage> log)
      throws IOException, ParseException, HashExpiredException;

  boolean verifyAtTime(int sigId, Date ts, AttributeCertStore acstore, boolean bVerifyExpiration,
      boolean chainValidationModel, List<VerificationMessage> log) throws IOException, ParseException, HashExpiredException;

  CertificateHolder[] getSignerCerts(int i) throws ParseException;

  /** The attribute certificates of the signer's certificate and of its signer-attributes. */
  List<CrlRevocationSource> getCounterSignatures(CertificateHolder cert, int digId) throws ParseException;

  byte[] getEncoded(int digId);

  void reset();

  Integer getVersion();
}
