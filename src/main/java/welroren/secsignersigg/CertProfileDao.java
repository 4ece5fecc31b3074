/*
 * Gives the generic DAO base empty CertProfile objects to fill, so that it can read certificate
 * profiles.
 */
package welroren.secsignersigg;

import welroren.ca.certmanage.bo.CertProfile;
import welroren.secsignerext.RequestContext;
import welroren.secsignerext.UserSession;

/**
 * Reads certificate profiles (table CertProfile).
 */
public class CertProfileDao extends AbstractDao<CertProfile> {

  public CertProfileDao(RequestContext appContext, UserSession warningThread) {
    super(appContext, warningThread);
  }

  @Override
  protected CertProfile newEntity() {
    return new CertProfile();
  }
}
