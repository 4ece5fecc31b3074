package welroren.secsignerext;

import java.util.Date;

/**
 * The revocation state of a certificate: when it was revoked, null when it is not.
 */
public class RevocationState {

  private final Date revocationTime;

  public RevocationState(Date revocationTime) {
    this.revocationTime = revocationTime;
  }

  public Date getRevocationTime() {
    return revocationTime;
  }
}
