package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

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

  @Override
  public void initialize(Criteria entity, Connection con) throws HttpException, DaoException, SQLException {
    initialize(entity, con, false);
  }
}
