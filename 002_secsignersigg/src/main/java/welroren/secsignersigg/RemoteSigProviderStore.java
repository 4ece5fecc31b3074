package welroren.secsignersigg;

import java.sql.Connection;
import java.util.List;
import welroren.secpki.bo.RemoteSigProv;
import welroren.secsignerext.RequestContext;
import welroren.secsignerext.UserSession;

/**
 * Shell of the remote signature providers of organisations (table RemoteSigProv): the remote signature providers are issue Q's to complete; until then every
 * call fails.
 */
public class RemoteSigProviderStore {

  public RemoteSigProviderStore(RequestContext context, UserSession user) {
    throw new UnsupportedOperationException(ProviderKinds.NOT_BUILT);
  }

  public RemoteSigProv getById(Long id, boolean enabledOnly, Long orgId, Connection connection) {
    throw new UnsupportedOperationException(ProviderKinds.NOT_BUILT);
  }

  public List<RemoteSigProv> getAll(boolean enabledOnly, Long orgId, Connection connection) {
    throw new UnsupportedOperationException(ProviderKinds.NOT_BUILT);
  }

  public static boolean supportsType(RemoteSigProv provider, int signatureType) {
    throw new UnsupportedOperationException(ProviderKinds.NOT_BUILT);
  }

  public static List<RemoteSigProv> filterByType(List<RemoteSigProv> providers, int providerTypes) {
    throw new UnsupportedOperationException(ProviderKinds.NOT_BUILT);
  }
}
