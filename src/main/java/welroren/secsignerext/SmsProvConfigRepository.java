package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.user.bo.SmsProvConfig;

/**
 * Reads the SMS provider settings of the organisations (table SmsProvConfig) on the caller's
 * connection.
 */
public class SmsProvConfigRepository {

  public SmsProvConfigRepository(RequestContext context, ServiceFactory session) {
  }

  /** The settings of the organisation; without a row, settings that name no sender. */
  public SmsProvConfig findByOrg(Long orgId, Connection con) throws SQLException {
    SmsProvConfig config = new SmsProvConfig();
    config.setSenderNameOrNmbr(DbQuery.first(con, "SELECT SenderNameOrNmbr FROM SmsProvConfig WHERE OrgId = ?",
        rs -> rs.getString(1), orgId));
    return config;
  }
}
