package welroren.secsignerext;

/**
 * A certificate the user may choose to sign with (a remote signature service's).
 */
public class CertSelection {

  private final CertificateHolder certificate;

  public CertSelection(CertificateHolder certificate) {
    this.certificate = certificate;
  }

  public CertificateHolder getCertificate() {
    return certificate;
  }
}
