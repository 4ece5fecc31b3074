package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.bo.SecSignIDUse;

/**
 * Records uses of user identities (table SecSignIDUse) on the caller's connection.
 */
public class SecSignIdUseLogger {

  public SecSignIdUseLogger(RequestContext context, ServiceFactory session) {
  }

  public void log(SecSignIDUse use, Connection con) throws SQLException {
    DbQuery.update(con, "INSERT INTO SecSignIDUse (SecSignIdId, UseType) VALUES (?, ?)", use.getSecSignIdId(),
        use.getUseType());
  }
}
