package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.Extensions;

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
}
