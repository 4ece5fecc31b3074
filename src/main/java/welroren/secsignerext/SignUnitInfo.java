package welroren.secsignerext;

/**
 * What a sign unit shows the user of one of its certificates (the signing certificate or an
 * attribute certificate): its text.
 */
public class SignUnitInfo {

  private final OcspResponseSource certificate;

  public SignUnitInfo(OcspResponseSource certificate) {
    this.certificate = certificate;
  }

  @Override
  public String toString() {
    return certificate.toString();
  }
}
