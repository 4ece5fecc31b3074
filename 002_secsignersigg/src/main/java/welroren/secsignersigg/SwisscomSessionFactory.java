package welroren.secsignersigg;

import java.sql.Connection;
import welroren.secpki.bo.RemoteSigProv;
import welroren.secsignerext.RequestContext;

/**
 * Shell of opens sessions of the Swisscom signing service: the remote signature providers are issue Q's to complete; until then every
 * call fails.
 */
public class SwisscomSessionFactory {

  public SwisscomSessionFactory(RequestContext context, Object options) {
    throw new UnsupportedOperationException(ProviderKinds.NOT_BUILT);
  }

  public SwisscomSession create(RemoteSigProv provider, Connection connection) {
    throw new UnsupportedOperationException(ProviderKinds.NOT_BUILT);
  }
}
