package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECParameterSpec;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.qualified.QCStatement;

/**
 * An X.509 certificate, parsed from its DER encoding.
 */
public class CertificateHolder extends OcspResponseSource {

  private final X509Certificate certificate;

  /**
   * @param encoded the DER encoding of the certificate
   * @throws IOException if the bytes are no X.509 certificate
   */
  public CertificateHolder(byte[] encoded) throws IOException {
    super(parse(encoded));
    try {
      certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
          .generateCertificate(new ByteArrayInputStream(encoded));
    } catch (CertificateException e) {
      throw new IOException("Not an X.509 certificate: " + e.getMessage(), e);
    }
  }

  private static Certificate parse(byte[] encoded) throws IOException {
    try {
      return Certificate.getInstance(ASN1Primitive.fromByteArray(encoded));
    } catch (IllegalArgumentException e) {
      throw new IOException("Not an X.509 certificate: " + e.getMessage(), e);
    }
  }

  public X509Certificate getX509Certificate() {
    return certificate;
  }

  /** The subject's distinguished name (RFC 2253). */
  public String getSubjectName() {
    return certificate.getSubjectX500Principal().getName();
  }

  /** The public point of an EC key, null for other keys. */
  public EcPoint getEcPublicKey() {
    if (!(certificate.getPublicKey() instanceof ECPublicKey)) {
      return null;
    }
    ECPublicKey key = (ECPublicKey) certificate.getPublicKey();
    return new EcPoint(new EcCurve(key.getParams()), key.getW().getAffineX(), key.getW().getAffineY());
  }

  /** The modulus of an RSA key, big-endian. */
  public byte[] getModulus() {
    return ((RSAPublicKey) certificate.getPublicKey()).getModulus().toByteArray();
  }

  /** The public exponent of an RSA key, big-endian. */
  public byte[] getPublicExponent() {
    return ((RSAPublicKey) certificate.getPublicKey()).getPublicExponent().toByteArray();
  }

  /** The length of an RSA modulus in bytes, 0 for other keys. */
  public int getModulusLength() {
    return certificate.getPublicKey() instanceof RSAPublicKey
        ? (((RSAPublicKey) certificate.getPublicKey()).getModulus().bitLength() + 7) / 8 : 0;
  }

  @Override
  public X500Principal getIssuer() {
    return certificate.getIssuerX500Principal();
  }

  @Override
  public BigInteger getSerialNumber() {
    return certificate.getSerialNumber();
  }

  public PublicKeyInfo getPublicKeyInfo() {
    return new PublicKeyInfo(AlgorithmIdentifier.of(((Certificate) toAsn1()).getSubjectPublicKeyInfo().getAlgorithm()));
  }

  @Override
  protected Extensions getExtensions() {
    return ((Certificate) toAsn1()).getTBSCertificate().getExtensions();
  }

  @Override
  public String toString() {
    return certificate.getSubjectX500Principal().getName() + " (SN=" + getSerialNumber() + ")";
  }

  // The signing unit's calls (SignUnit).

  /** The domain parameters of an EC key, null for other keys. */
  public ECParameterSpec getEcParameters() {
    return certificate.getPublicKey() instanceof ECPublicKey ? ((ECPublicKey) certificate.getPublicKey()).getParams() : null;
  }

  public Date getExpiryDate() {
    return certificate.getNotAfter();
  }

  /** The holder as the subject names them. */
  public SignerCertInfo getCertInfo() {
    return new SignerCertInfo(getSubjectName());
  }

  /** The subject key identifier, null when the certificate has none. */
  public byte[] getKeyId() {
    byte[] value = certificate.getExtensionValue("2.5.29.14");
    return value == null ? null
        : SubjectKeyIdentifier.getInstance(ASN1OctetString.getInstance(value).getOctets()).getKeyIdentifier();
  }

  /** Whether the certificate is qualified: one of its QC statements is QcCompliance. */
  public boolean isQualifiedCert() {
    byte[] value = certificate.getExtensionValue("1.3.6.1.5.5.7.1.3");
    if (value != null) {
      for (ASN1Encodable statement : ASN1Sequence.getInstance(ASN1OctetString.getInstance(value).getOctets())) {
        if ("0.4.0.1862.1.1".equals(QCStatement.getInstance(statement).getStatementId().getId())) {
          return true;
        }
      }
    }
    return false;
  }
}
