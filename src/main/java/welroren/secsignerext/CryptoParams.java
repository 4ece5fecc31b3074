package welroren.secsignerext;

import java.io.IOException;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * An ASN.1 object identifier; the constants are the DER encodings of the identifiers the CMS code
 * uses, and the content octets of the card protocols' identifiers.
 */
public class CryptoParams extends Asn1Object {

  public static final byte[] DATA = oid("1.2.840.113549.1.7.1");
  public static final byte[] SIGNED_DATA = oid("1.2.840.113549.1.7.2");
  public static final byte[] TST_INFO = oid("1.2.840.113549.1.9.16.1.4");
  public static final byte[] CONTENT_TYPE = oid("1.2.840.113549.1.9.3");
  public static final byte[] MESSAGE_DIGEST = oid("1.2.840.113549.1.9.4");
  public static final byte[] SIGNING_TIME = oid("1.2.840.113549.1.9.5");
  /** The S/MIME encryption key preference: the certificate to encrypt answers to. */
  public static final byte[] SIGNATURE_CERTIFICATE = oid("1.2.840.113549.1.9.16.2.11");
  public static final byte[] SIGNATURE_POLICY = oid("1.2.840.113549.1.9.16.2.15");
  public static final byte[] SIGNER_LOCATION = oid("1.2.840.113549.1.9.16.2.17");
  /** The signer attributes: attribute certificates of the signer. */
  public static final byte[] SIGNER_ATTRIBUTES = oid("1.2.840.113549.1.9.16.2.18");
  public static final byte[] SIGNATURE_TIMESTAMP = oid("1.2.840.113549.1.9.16.2.14");
  public static final byte[] SIGNING_CERTIFICATE_V2 = oid("1.2.840.113549.1.9.16.2.47");
  public static final byte[] ARCHIVE_TIMESTAMP_V3 = oid("0.4.0.1733.2.4");
  public static final byte[] ATS_HASH_INDEX_V3 = oid("0.4.0.19122.1.5");
  public static final byte[] QC_STATEMENTS = oid("1.3.6.1.5.5.7.1.3");
  public static final byte[] QC_COMPLIANCE = oid("0.4.0.1862.1.1");
  public static final byte[] QC_SSCD = oid("0.4.0.1862.1.4");
  /** The liability limitation flag: an attribute certificate limits the certificate's liability. */
  public static final byte[] ATTRIBUTE_FLAG_EXTENSION = oid("0.2.262.1.10.12.0");
  public static final byte[] ROLE_EXTENSION = oid("2.5.4.72");
  public static final byte[] RESTRICTION_EXTENSION = oid("1.3.36.8.3.8");
  public static final byte[] ADDITIONAL_INFO_EXTENSION = oid("1.3.36.8.3.15");
  /** The subject directory attributes. */
  public static final byte[] DIRECTORY_ATTRIBUTES = oid("2.5.29.9");
  /** sha1WithRSAEncryption, for {@link HashFunction}. */
  public static final byte[] HASH_FUNCTION_SIGNATURE = oid("1.2.840.113549.1.1.5");
  /** rsaEncryption. */
  public static final byte[] DEFAULT_SIGNATURE = oid("1.2.840.113549.1.1.1");
  public static final byte[] COMPOSITE_SIGNATURE = oid("2.16.840.1.114027.80.4.1");
  public static final byte[] ECDSA_SHA1 = oid("1.2.840.10045.4.1");
  public static final byte[] ECDSA_SHA224 = oid("1.2.840.10045.4.3.1");
  public static final byte[] ECDSA_SHA256 = oid("1.2.840.10045.4.3.2");
  public static final byte[] ECDSA_SHA384 = oid("1.2.840.10045.4.3.3");
  public static final byte[] ECDSA_SHA512 = oid("1.2.840.10045.4.3.4");
  public static final byte[] BRAINPOOL_ECDSA_SHA224 = oid("0.4.0.127.0.7.1.1.4.1.2");
  public static final byte[] BRAINPOOL_ECDSA_SHA256 = oid("0.4.0.127.0.7.1.1.4.1.3");
  public static final byte[] BRAINPOOL_ECDSA_SHA384 = oid("0.4.0.127.0.7.1.1.4.1.4");
  public static final byte[] BRAINPOOL_ECDSA_SHA512 = oid("0.4.0.127.0.7.1.1.4.1.5");
  /** id-PACE-ECDH-GM-AES-CBC-CMAC-128 (0.4.0.127.0.7.2.2.4.2.2), the content octets only. */
  public static final byte[] PACE_PROTOCOL = {0x04, 0x00, 0x7F, 0x00, 0x07, 0x02, 0x02, 0x04, 0x02, 0x02};

  private CryptoParams(ASN1ObjectIdentifier oid) {
    super(oid);
  }

  /** The identifier of the DER encoding. */
  public static CryptoParams of(byte[] encoded) {
    return new CryptoParams(ASN1ObjectIdentifier.getInstance(encoded));
  }

  static CryptoParams of(ASN1ObjectIdentifier oid) {
    return new CryptoParams(oid);
  }

  /** The DER encoding (tag 06) of an object identifier given by its content octets. */
  public static byte[] encodeOid(byte[] oid) {
    return new DynamicAuthData(0x06, oid).getEncoded();
  }

  /** True for the identifier of the DER encoding. */
  public boolean matches(byte[] encoded) {
    return Arrays.equals(getBytes(), encoded);
  }

  /** The DER encoding. */
  public byte[] getBytes() {
    return getEncoded();
  }

  ASN1ObjectIdentifier getOid() {
    return (ASN1ObjectIdentifier) toAsn1();
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof CryptoParams && getOid().equals(((CryptoParams) o).getOid());
  }

  @Override
  public int hashCode() {
    return getOid().hashCode();
  }

  @Override
  public String toString() {
    return getOid().getId();
  }

  private static byte[] oid(String id) {
    try {
      return new ASN1ObjectIdentifier(id).getEncoded();
    } catch (IOException e) {
      throw new ExceptionInInitializerError(e);
    }
  }
}
