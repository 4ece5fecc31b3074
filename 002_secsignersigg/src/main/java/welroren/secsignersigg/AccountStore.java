package welroren.secsignersigg;

import java.sql.Connection;
import welroren.secpki.bo.RemSigProvAccnt;
import welroren.secsignerext.RequestContext;
import welroren.secsignerext.UserSession;

/**
 * Shell of the accounts of users at remote signature providers (table RemSigProvAccnt): the remote signature providers are issue Q's to complete; until then every
 * call fails.
 */
public class AccountStore {

  public AccountStore(RequestContext context, UserSession user) {
    throw new UnsupportedOperationException(ProviderKinds.NOT_BUILT);
  }

  public RemSigProvAccnt load(Long id, Connection connection) {
    throw new UnsupportedOperationException(ProviderKinds.NOT_BUILT);
  }

  public static String getSignMeUsername(RemSigProvAccnt account) {
    throw new UnsupportedOperationException(ProviderKinds.NOT_BUILT);
  }
}
