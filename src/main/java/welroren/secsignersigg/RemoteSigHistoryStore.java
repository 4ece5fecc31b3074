package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.secpki.bo.RemoteSigHstry;
import welroren.secsignerext.RequestContext;
import welroren.secsignerext.UserSession;

/**
 * Writes the history of the signature processes (table RemoteSigHstry).
 */
public class RemoteSigHistoryStore extends SignatureStoreBase {

  public RemoteSigHistoryStore(RequestContext context, UserSession user) {
    super(context, user);
  }

  /** A new entry of the signer (null for none). */
  public RemoteSigHstry createEntry(Long signerId, Connection connection) {
    RemoteSigHstry entry = new RemoteSigHstry();
    entry.setSignerId(signerId);
    return entry;
  }

  /** Inserts the entries (of the organisation). */
  public void insertAll(List<RemoteSigHstry> entries, Long orgId, Connection connection) throws HttpException, SQLException {
    for (RemoteSigHstry entry : entries) {
      insert(entry, connection);
    }
  }
}
