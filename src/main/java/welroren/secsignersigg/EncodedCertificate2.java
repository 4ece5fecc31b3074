package welroren.secsignersigg;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.text.ParseException;
import java.util.Date;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.util.BigIntegers;

import welroren.secsignerext.CertificateHolder;

/**
 * An X.509 certificate of an attestation statement, parsed by {@link CertificateHolder}: subject,
 * extensions by object identifier, validity, public key and key identifiers, and its issuer check.
 */
public class EncodedCertificate2 {

  private static final String AAGUID_EXTENSION = "1.3.6.1.4.1.45724.1.1.4";

  private final X509Certificate certificate;

  /**
   * @param encoded the DER encoding of the certificate
   * @throws ParseException if the bytes are no X.509 certificate
   */
  public EncodedCertificate2(byte[] encoded) throws ParseException {
    try {
      certificate = new CertificateHolder(encoded).getX509Certificate();
    } catch (java.io.IOException e) {
      throw new ParseException("No X.509 certificate: " + e.getMessage(), 0);
    }
  }

  /** The version as encoded: 2 for a v3 certificate. */
  public int getVersion() {
    return certificate.getVersion() - 1;
  }

  public DistinguishedName getSubject() {
    return new DistinguishedName(X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded()));
  }

  public Date getNotBefore() {
    return certificate.getNotBefore();
  }

  public Date getNotAfter() {
    return certificate.getNotAfter();
  }

  /**
   * The extensions of the identifier (a certificate holds each at most once), as the type of the
   * extension where there is one; an empty array if the certificate has none.
   */
  public X509Extension[] getExtensions(ObjectIdentifier oid) {
    byte[] extnValue = certificate.getExtensionValue(oid.getId());
    if (extnValue == null) {
      return new X509Extension[0];
    }
    byte[] value = ASN1OctetString.getInstance(extnValue).getOctets();
    boolean critical = certificate.getCriticalExtensionOIDs() != null
        && certificate.getCriticalExtensionOIDs().contains(oid.getId());
    switch (oid.getId()) {
      case ObjectIdentifier.BASIC_CONSTRAINTS:
        return new X509Extension[] {new BasicConstraints(critical, value)};
      case ObjectIdentifier.SUBJECT_ALT_NAME:
        return new X509Extension[] {new SubjectAltName(critical, value)};
      case ObjectIdentifier.EXT_KEY_USAGE:
        return new X509Extension[] {new ExtendedKeyUsage(critical, value)};
      default:
        return new X509Extension[] {new X509Extension(critical, value)};
    }
  }

  /** The elliptic curve public key; null if the key is of another kind. */
  public ECPoint getPublicKeyPoint() {
    if (!(certificate.getPublicKey() instanceof ECPublicKey)) {
      return null;
    }
    ECPublicKey key = (ECPublicKey) certificate.getPublicKey();
    try {
      AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
      parameters.init(key.getParams());
      String curve = parameters.getParameterSpec(ECGenParameterSpec.class).getName();
      return new ECPoint(key.getW().getAffineX(), key.getW().getAffineY(), curve);
    } catch (GeneralSecurityException e) {
      throw new IllegalArgumentException("Unknown curve of the certificate's key", e);
    }
  }

  /** The RSA modulus, unsigned; null if the key is of another kind. */
  public byte[] getModulus() {
    PublicKey key = certificate.getPublicKey();
    return key instanceof RSAPublicKey ? BigIntegers.asUnsignedByteArray(((RSAPublicKey) key).getModulus()) : null;
  }

  /** The RSA public exponent, unsigned; null if the key is of another kind. */
  public byte[] getExponent() {
    PublicKey key = certificate.getPublicKey();
    return key instanceof RSAPublicKey ? BigIntegers.asUnsignedByteArray(((RSAPublicKey) key).getPublicExponent()) : null;
  }

  /** The key identifier of the subject key identifier extension; null without it. */
  public byte[] getSubjectKeyIdentifier() {
    byte[] extnValue = certificate.getExtensionValue("2.5.29.14");
    return extnValue == null ? null
        : SubjectKeyIdentifier.getInstance(ASN1OctetString.getInstance(extnValue).getOctets()).getKeyIdentifier();
  }

  /** The key identifier of the authority key identifier extension; null without it. */
  public byte[] getAuthorityKeyIdentifier() {
    byte[] extnValue = certificate.getExtensionValue("2.5.29.35");
    return extnValue == null ? null
        : AuthorityKeyIdentifier.getInstance(ASN1OctetString.getInstance(extnValue).getOctets()).getKeyIdentifierOctets();
  }

  /** The AAGUID of the id-fido-gen-ce-aaguid extension; no bytes without it. */
  public EncodedCertificate getAttestationInfo() {
    X509Extension[] aaguid = getExtensions(ObjectIdentifier.of(AAGUID_EXTENSION));
    if (aaguid.length == 0) {
      return new EncodedCertificate(new byte[0]);
    }
    return new EncodedCertificate(ASN1OctetString.getInstance(aaguid[0].getValue()).getOctets());
  }

  /** Whether the issuer's subject is this certificate's issuer and its key verifies the signature. */
  public boolean isIssuedBy(EncodedCertificate2 issuer) {
    if (!certificate.getIssuerX500Principal().equals(issuer.certificate.getSubjectX500Principal())) {
      return false;
    }
    try {
      certificate.verify(issuer.certificate.getPublicKey());
      return true;
    } catch (GeneralSecurityException e) {
      return false;
    }
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof EncodedCertificate2 && certificate.equals(((EncodedCertificate2) other).certificate);
  }

  @Override
  public int hashCode() {
    return certificate.hashCode();
  }

  @Override
  public String toString() {
    return certificate.getSubjectX500Principal().getName();
  }

  // --- the signing services: the certificate of XML signatures (XmlSignature.setSignatureValue) and
  // of remote seals

  public java.math.BigInteger getSerialNumber() {
    return certificate.getSerialNumber();
  }

  public javax.security.auth.x500.X500Principal getIssuer() {
    return certificate.getIssuerX500Principal();
  }

  /** The DER encoding. */
  public byte[] getEncoded() throws java.security.cert.CertificateEncodingException {
    return certificate.getEncoded();
  }
}
