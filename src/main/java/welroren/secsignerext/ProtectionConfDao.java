package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WorkflProtConf;

/**
 * Reads which signer data the history of an organisation records (table WorkflProtConf).
 */
public class ProtectionConfDao extends BusinessObjectDao {

  public ProtectionConfDao(RequestContext context, UserSession user) {
    super(context, user);
  }

  /**
   * The configuration of the organisation of the session with the id (see
   * RequestContext.findSession); null when the session or the configuration is unknown.
   */
  public WorkflProtConf findConf(String sessionId, Connection con) throws SQLException {
    ServiceFactory session = appContext.findSession(sessionId);
    if (session == null) {
      return null;
    }
    WorkflProtConf pattern = new WorkflProtConf();
    pattern.setOrgId(session.getOrgId());
    return findFirst(pattern, con);
  }
}
