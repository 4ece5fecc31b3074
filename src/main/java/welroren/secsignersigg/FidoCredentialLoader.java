package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.bo.FidoCredential;
import welroren.secsignerext.BusinessObjectDao;
import welroren.secsignerext.RequestContext;
import welroren.secsignerext.ServiceFactory;

/**
 * Reads the users' FIDO credentials (table FidoCredential) on the caller's connection; the session
 * is not kept.
 */
public class FidoCredentialLoader extends BusinessObjectDao {

  public FidoCredentialLoader(RequestContext context, ServiceFactory session) {
    super(context, null);
  }

  /** The credential with the id, null for none. */
  public FidoCredential findById(Long id, Connection con) throws SQLException {
    FidoCredential pattern = new FidoCredential();
    pattern.setId(id);
    return findFirst(pattern, con);
  }
}
