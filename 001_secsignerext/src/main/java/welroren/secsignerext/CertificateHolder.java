package welroren.secsignerext;

import java.io.ByteArrayInputStream;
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
}
