package welroren.secsignersigg;

/**
 * The basic constraints extension (2.5.29.19).
 */
public class BasicConstraints extends X509Extension {

  public BasicConstraints(boolean critical, byte[] value) {
    super(critical, value);
  }

  /** Whether the certificate is that of a CA. */
  public boolean isCa() {
    return org.bouncycastle.asn1.x509.BasicConstraints.getInstance(getValue()).isCA();
  }
}
