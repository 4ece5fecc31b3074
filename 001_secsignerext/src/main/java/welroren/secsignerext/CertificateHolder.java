package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * An X.509 certificate, parsed from its DER encoding.
 */
public class CertificateHolder {

  private final X509Certificate certificate;

  /**
   * @param encoded the DER encoding of the certificate
   * @throws CertificateException if the bytes are no X.509 certificate
   */
  public CertificateHolder(byte[] encoded) throws CertificateException {
    certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
        .generateCertificate(new ByteArrayInputStream(encoded));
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
}
