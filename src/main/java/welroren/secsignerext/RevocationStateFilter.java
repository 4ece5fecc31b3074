package welroren.secsignerext;

/**
 * The revocation state that a search of certificates asks for: the OCSP status and whether the
 * certificate must be revoked in a CRL or an OCSP response (101), revoked in a CRL (102) or not
 * listed in a CRL (103).
 */
public class RevocationStateFilter {

  private final Long ocspCertStatus;
  private final boolean revokedInCrlOrOcsp;
  private final boolean notListedInCrl;
  private final boolean revokedInCrl;

  public RevocationStateFilter(Long ocspCertStatus, boolean revokedInCrlOrOcsp, boolean notListedInCrl, boolean revokedInCrl) {
    this.ocspCertStatus = ocspCertStatus;
    this.revokedInCrlOrOcsp = revokedInCrlOrOcsp;
    this.notListedInCrl = notListedInCrl;
    this.revokedInCrl = revokedInCrl;
  }

  public Long getOcspCertStatus() {
    return ocspCertStatus;
  }

  /** True when one of the revocation states is asked for. */
  public boolean isRevocationFilterSet() {
    return revokedInCrlOrOcsp || notListedInCrl || revokedInCrl;
  }

  public boolean isRevokedInCrlOrOcsp() {
    return revokedInCrlOrOcsp;
  }

  public boolean isNotListedInCrl() {
    return notListedInCrl;
  }

  public boolean isRevokedInCrl() {
    return revokedInCrl;
  }
}
