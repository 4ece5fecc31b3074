package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.secpki.bo.RemSigProvAccnt;
import welroren.secsignerext.RequestContext;
import welroren.secsignerext.UserSession;

/**
 * Reads the accounts of users at remote signature providers (table RemSigProvAccnt).
 */
public class AccountStore extends SignatureStoreBase {

  public AccountStore(RequestContext context, UserSession user) {
    super(context, user);
  }

  /** The account, null for none. */
  public RemSigProvAccnt load(Long id, Connection connection) throws SQLException {
    RemSigProvAccnt pattern = new RemSigProvAccnt();
    pattern.setId(id);
    return first(pattern, connection);
  }

  /** The account of the user at the provider, null for none. */
  public RemSigProvAccnt find(Long userId, Long providerId, Connection connection) throws SQLException {
    RemSigProvAccnt pattern = new RemSigProvAccnt();
    pattern.setUserIdId(userId);
    pattern.setRemoteSigProvId(providerId);
    return first(pattern, connection);
  }

  /** The name the account's user has at sign-me: the identity id if there is one, else the user name; null for no account. */
  public static String getSignMeUsername(RemSigProvAccnt account) {
    if (account == null) {
      return null;
    }
    return account.getIdentityId() != null ? account.getIdentityId() : account.getUsername();
  }
}
