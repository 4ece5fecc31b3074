package welroren.secsignerext;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cms.ContentInfo;

/**
 * A CMS ContentInfo: the content type and [0] the content, which may be absent (e.g. the
 * encapsulated content of a detached signature). {@link #loadSignedData} reads a signed data's
 * content into a {@link DigestUtil}.
 */
public class SignedData extends Asn1Object {

  /** The content type and, when present, [0] the content. */
  protected final Asn1Collection contents = new Asn1Collection(true);
  private Asn1Object content;

  /**
   * @param content null: absent
   */
  public SignedData(CryptoParams contentType, Asn1Object content) {
    super(null);
    contents.add(contentType);
    if (content != null) {
      contents.add(new Asn1TaggedObject(content, 0, false));
    }
    this.content = content;
  }

  /** Reads the encoding of a ContentInfo. */
  public SignedData(InputStream in) throws IOException, ParseException {
    super(null);
    ContentInfo info;
    try {
      info = ContentInfo.getInstance(new ASN1InputStream(in).readObject());
    } catch (IllegalArgumentException | ClassCastException e) {
      throw new ParseException("Not a valid ContentInfo: " + e.getMessage(), 0);
    }
    if (info == null) {
      throw new ParseException("No ContentInfo to read.", 0);
    }
    contents.add(CryptoParams.of(info.getContentType()));
    if (info.getContent() != null) {
      contents.add(new Asn1TaggedObject(new Asn1Object(info.getContent()), 0, false));
    }
  }

  /** Takes the content from the contents; a signed data's content is read into a {@link DigestUtil}. */
  protected void loadSignedData() throws ParseException {
    content = contents.size() < 2 ? null : ((Asn1TaggedObject) contents.get(1)).getObject();
    if (getContentType().matches(CryptoParams.SIGNED_DATA) && content != null && !(content instanceof DigestUtil)) {
      content = DigestUtil.parse(content.toAsn1());
    }
  }

  public CryptoParams getContentType() {
    return (CryptoParams) contents.get(0);
  }

  /** The content; null when it is absent. */
  public Asn1Object getContent() {
    return content;
  }

  /** The octets of a content that is an OCTET STRING (the data); null otherwise. */
  public byte[] getContentBytes() {
    return content instanceof Asn1OctetString ? ((Asn1OctetString) content).getOctets() : null;
  }

  @Override
  public ASN1Encodable toAsn1() {
    return contents.toAsn1();
  }

  /** The DER encoding. */
  public byte[] encode() throws IOException {
    return getEncoded();
  }

  /** Puts the externally made signature into the signer and adds it ({@link SignedDataAts#addEntry}). */
  public void setSignatureValue(SignerInfoBlock signerInfo, byte[] signature) throws ParseException {
    ((SignedDataAts) this).addEntry(signerInfo, signature);
  }

  /**
   * The attribute certificate that limits the liability of the certificate: null when its liability
   * limitation flag is not set; otherwise the one of the attribute certificates that belongs to it,
   * or the certificate itself when none of them does (or none is given).
   */
  public static OcspResponseSource getLimitingAttributeCert(OcspResponseSource certificate,
      CrlRevocationSource[] attributeCertificates) {
    ExtensionValue[] flags = certificate.getExtensionValues(CryptoParams.of(CryptoParams.ATTRIBUTE_FLAG_EXTENSION));
    if (flags == null || !((FlagExtensionValue) flags[0]).isSet()) {
      return null;
    }
    for (CrlRevocationSource attributeCertificate : attributeCertificates == null ? new CrlRevocationSource[0]
        : attributeCertificates) {
      if (certificate.getSerialNumber().equals(attributeCertificate.getCertificateSerial())) {
        return attributeCertificate;
      }
    }
    return certificate;
  }
}
