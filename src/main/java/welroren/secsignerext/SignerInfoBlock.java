package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.tsp.TSTInfo;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.Time;

/**
 * A CMS SignerInfo: who signed (issuer and serial number), with which algorithms, the signed and
 * unsigned attributes and the signature. While it is made, it also holds the digest to sign.
 */
public class SignerInfoBlock extends Asn1Object {

  private final Asn1Object sid;
  private final AlgorithmIdentifier digestAlgorithm;
  private AttributeSet signedAttributes;
  private final AlgorithmIdentifier signatureAlgorithm;
  private Asn1OctetString signature;
  private AttributeSet unsignedAttributes;
  private byte[] digestToSign;
  /** The signed data that holds the signer, which has its certificate. */
  DigestUtil signedData;

  /**
   * @param version the version (1 for an issuer and serial number), which the encoding derives from
   *        the signer's identifier
   * @param signedAttributes null: none
   * @param unsignedAttributes null: none
   */
  public SignerInfoBlock(int version, Asn1Object sid, AlgorithmIdentifier digestAlgorithm, AttributeSet signedAttributes,
      AlgorithmIdentifier signatureAlgorithm, Asn1OctetString signature, AttributeSet unsignedAttributes) {
    super(null);
    this.sid = sid;
    this.digestAlgorithm = digestAlgorithm;
    this.signedAttributes = signedAttributes;
    this.signatureAlgorithm = signatureAlgorithm;
    this.signature = signature;
    this.unsignedAttributes = unsignedAttributes;
  }

  static SignerInfoBlock of(SignerInfo info) {
    return new SignerInfoBlock(info.getVersion().intValueExact(), new Asn1Object(info.getSID()),
        AlgorithmIdentifier.of(info.getDigestAlgorithm()), AttributeSet.of(info.getAuthenticatedAttributes()),
        AlgorithmIdentifier.of(info.getDigestEncryptionAlgorithm()),
        new Asn1OctetString(info.getEncryptedDigest().getOctets()), AttributeSet.of(info.getUnauthenticatedAttributes()));
  }

  @Override
  public ASN1Encodable toAsn1() {
    return new SignerInfo(SignerIdentifier.getInstance(sid.toAsn1()),
        (org.bouncycastle.asn1.x509.AlgorithmIdentifier) digestAlgorithm.toAsn1(),
        signedAttributes == null ? null : (ASN1Set) signedAttributes.toAsn1(),
        (org.bouncycastle.asn1.x509.AlgorithmIdentifier) signatureAlgorithm.toAsn1(),
        new DEROctetString(signature.getOctets()),
        unsignedAttributes == null ? null : (ASN1Set) unsignedAttributes.toAsn1());
  }

  /** The issuer and serial number of the signer's certificate; null for another kind of identifier. */
  IssuerAndSerialNumber getIssuerAndSerialNumber() {
    ASN1Encodable id = SignerIdentifier.getInstance(sid.toAsn1()).getId();
    return id instanceof ASN1TaggedObject ? null : IssuerAndSerialNumber.getInstance(id);
  }

  /** The signer's certificate from the signed data's certificates; null when it has none. */
  CertificateHolder getCertificate() {
    return signedData == null ? null : signedData.findCertificate(getIssuerAndSerialNumber());
  }

  public byte[] getSignature() {
    return signature.getOctets();
  }

  public void setSignature(Asn1OctetString signature) {
    this.signature = signature;
  }

  public AlgorithmIdentifier getSignatureAlgorithm() {
    return signatureAlgorithm;
  }

  public void setDigestToSign(byte[] digestToSign) {
    this.digestToSign = digestToSign;
  }

  /** The digest to sign of a signer that is made (see {@link #setDigestToSign}). */
  public byte[] getSignatureValue() {
    return digestToSign;
  }

  /** A new digest of the signer's digest algorithm. */
  public Digest getDigest() {
    return digestAlgorithm.createDigest();
  }

  /** The content's hash in the signed attribute message-digest; null without it. */
  public byte[] getMessageDigest() {
    ASN1Encodable value = signedAttributes == null ? null : signedAttributes.getValue(CryptoParams.MESSAGE_DIGEST);
    return value == null ? null : ASN1OctetString.getInstance(value).getOctets();
  }

  /** The signed attribute signing-time; null without it. */
  public Date getSigningTime() {
    ASN1Encodable value = signedAttributes == null ? null : signedAttributes.getValue(CryptoParams.SIGNING_TIME);
    return value == null ? null : Time.getInstance(value).getDate();
  }

  /** The distinguished name of the certificate's issuer; null for another kind of identifier. */
  public String getIssuerName() throws ParseException {
    IssuerAndSerialNumber id = getIssuerAndSerialNumber();
    try {
      return id == null ? null : new X500Principal(id.getName().getEncoded()).getName();
    } catch (java.io.IOException e) {
      throw new ParseException("Bad issuer name: " + e.getMessage(), 0);
    }
  }

  /** The common name of the certificate's subject; null without the certificate or name. */
  public String getSubjectName() {
    CertificateHolder certificate = getCertificate();
    RDN[] names = certificate == null ? new RDN[0]
        : X500Name.getInstance(certificate.getX509Certificate().getSubjectX500Principal().getEncoded()).getRDNs(BCStyle.CN);
    return names.length == 0 ? null : ExtensionValue.text(names[0].getFirst().getValue());
  }

  /** The distinguished name of the certificate's subject; null without the certificate. */
  public String getSignerDn() {
    CertificateHolder certificate = getCertificate();
    return certificate == null ? null : certificate.getX509Certificate().getSubjectX500Principal().getName();
  }

  /** The object identifier of the signed attribute signature-policy-identifier; null without it. */
  public String getPolicyId() {
    ASN1Encodable value = signedAttributes == null ? null : signedAttributes.getValue(CryptoParams.SIGNATURE_POLICY);
    return value == null ? null : SignaturePolicyAttribute.getPolicy(value)[0];
  }

  /** The URI of the signed attribute signature-policy-identifier; null without it. */
  public String getPolicyUri() {
    ASN1Encodable value = signedAttributes == null ? null : signedAttributes.getValue(CryptoParams.SIGNATURE_POLICY);
    return value == null ? null : SignaturePolicyAttribute.getPolicy(value)[1];
  }

  /** The attribute certificates of the signed attribute signer-attributes; null without it. */
  public CrlRevocationSource[] getRevocationSources() {
    ASN1Encodable value = signedAttributes == null ? null : signedAttributes.getValue(CryptoParams.SIGNER_ATTRIBUTES);
    return value == null ? null : RevocationSourcesAttribute.getAttributeCertificates(value);
  }

  /** The DER encoding of the signed attributes, which the signature covers; null without them. */
  public byte[] getSignedAttributes() {
    return signedAttributes == null ? null : signedAttributes.getEncoded();
  }

  /** True with a signature-time-stamp attribute. */
  public boolean isTimestamped() {
    return getTimestampToken() != null;
  }

  /** The time of the signature-time-stamp attribute; null without it. */
  public Date getTimestampTime() {
    ASN1Encodable token = getTimestampToken();
    if (token == null) {
      return null;
    }
    ContentInfo encapsulated = org.bouncycastle.asn1.cms.SignedData.getInstance(ContentInfo.getInstance(token).getContent())
        .getEncapContentInfo();
    try {
      return TSTInfo.getInstance(ASN1OctetString.getInstance(encapsulated.getContent()).getOctets()).getGenTime().getDate();
    } catch (ParseException e) {
      throw new IllegalArgumentException("Bad time of the time-stamp: " + e.getMessage(), e);
    }
  }

  private ASN1Encodable getTimestampToken() {
    return unsignedAttributes == null ? null : unsignedAttributes.getValue(CryptoParams.SIGNATURE_TIMESTAMP);
  }

  public SignerAttribute[] getSignedAttributeValues() {
    return signedAttributes == null ? null : toArray(signedAttributes);
  }

  public SignerAttribute[] getUnsignedAttributeValues() {
    return unsignedAttributes == null ? null : toArray(unsignedAttributes);
  }

  private static SignerAttribute[] toArray(AttributeSet attributes) {
    SignerAttribute[] array = new SignerAttribute[attributes.size()];
    for (int i = 0; i < array.length; i++) {
      array[i] = attributes.get(i);
    }
    return array;
  }

  public AttributeSet getUnsignedAttributes() {
    return unsignedAttributes;
  }

  /** One entry per value of the unsigned attributes, in order; null without unsigned attributes. */
  public AttributeEntry[] getUnsignedAttributeEntries() {
    if (unsignedAttributes == null) {
      return null;
    }
    List<AttributeEntry> entries = new ArrayList<>();
    for (int i = 0; i < unsignedAttributes.size(); i++) {
      Attribute attribute = unsignedAttributes.get(i);
      for (int v = 0; v < attribute.getValues().size(); v++) {
        entries.add(new AttributeEntry(i, new Attribute(attribute.getType(), Attribute.valueSet(attribute.getValues().get(v).toAsn1()))));
      }
    }
    return entries.toArray(new AttributeEntry[0]);
  }

  void addSignedAttribute(SignerAttribute attribute) {
    if (signedAttributes == null) {
      signedAttributes = new AttributeSet();
    }
    signedAttributes.add(attribute);
  }

  void addUnsignedAttribute(SignerAttribute attribute) {
    if (unsignedAttributes == null) {
      unsignedAttributes = new AttributeSet();
    }
    unsignedAttributes.add(attribute);
  }

  /**
   * The ATSHashIndexV3 of the archive time-stamp in the unsigned attribute value of the entry
   * (see {@link #getUnsignedAttributeEntries()}): the unsigned attribute of the time-stamp token's
   * signer; null when there is none.
   */
  public AtsHashIndex getHashIndex(int entryIndex) {
    AttributeEntry[] entries = getUnsignedAttributeEntries();
    if (entries == null || entryIndex >= entries.length) {
      return null;
    }
    try {
      Attribute attribute = (Attribute) entries[entryIndex].getAttribute();
      org.bouncycastle.asn1.cms.SignedData token = org.bouncycastle.asn1.cms.SignedData
          .getInstance(ContentInfo.getInstance(attribute.getValues().get(0).toAsn1()).getContent());
      ASN1Set attributes = SignerInfo.getInstance(token.getSignerInfos().getObjectAt(0)).getUnauthenticatedAttributes();
      ASN1Encodable index = attributes == null ? null : AttributeSet.of(attributes).getValue(CryptoParams.ATS_HASH_INDEX_V3);
      return index == null ? null : AtsHashIndex.parse(index);
    } catch (IllegalArgumentException | ClassCastException | IndexOutOfBoundsException e) {
      return null;
    }
  }

  /** {@link #signWithHashIndex} with the hash index of the unsigned attribute value of the entry. */
  public byte[] signWithIndex(int entryIndex, CryptoParams contentType, byte[] content) throws ParseException {
    AtsHashIndex index = getHashIndex(entryIndex);
    if (index == null) {
      throw new ParseException("The unsigned attribute value " + entryIndex + " holds no ATSHashIndexV3.", 0);
    }
    return signWithHashIndex(index, contentType, content);
  }

  /**
   * The message imprint that an archive-time-stamp-v3 with the hash index signs (ETSI EN 319 122-1):
   * the hash of the content type, the content's hash, the signer's fields up to its signature and
   * the hash index, all with the index's digest.
   *
   * @param content the detached content; null: the encapsulated one
   */
  public byte[] signWithHashIndex(AtsHashIndex index, CryptoParams contentType, byte[] content) {
    Digest digest = index.getDigestAlgorithm().createDigest();
    byte[] data = content != null ? content : signedData.getContentInfo().getContentBytes();
    ByteArrayOutputStream input = new ByteArrayOutputStream();
    input.writeBytes(contentType.getEncoded());
    input.writeBytes(data != null ? DigestUtil.computeDigest(digest, data, null) : getMessageDigest());
    for (ASN1Encodable field : ASN1Sequence.getInstance(toAsn1()).toArray()) {
      if (!(field instanceof ASN1TaggedObject && ((ASN1TaggedObject) field).getTagNo() == 1)) {
        input.writeBytes(new Asn1Object(field).getEncoded());
      }
    }
    input.writeBytes(index.getEncoded());
    return DigestUtil.computeDigest(digest, input.toByteArray(), null);
  }
}
