package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.bo.SecSignID;

/**
 * Finds the SecSign IDs of users for a request.
 */
@ServiceComponent
public class SecSignIdProvider {

  @Injectable
  private RequestContext context;

  @Injectable
  private Connection connection;

  /** The SecSign ID of the user, null for none. */
  public SecSignID getSecSignIdByUserIdId(Long userId) throws SQLException {
    return new SecSignIdDao(context, null).findByUserId(userId, connection);
  }
}
