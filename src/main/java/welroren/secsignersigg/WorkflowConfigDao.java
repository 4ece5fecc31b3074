package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import welroren.secsignerext.RequestContext;
import welroren.secsignerext.ServiceFactory;
import welroren.workflow.bo.WorkflowConf;

/**
 * Reads the workflow configurations of organisations (table WorkflowConf: one row per setting) on
 * the caller's connection; the context and session are not kept.
 */
public class WorkflowConfigDao {

  public WorkflowConfigDao(RequestContext context, ServiceFactory session) {
  }

  /** The organisation's workflow configuration; without rows one with no setting. */
  public WorkflowConf loadByOrgId(Long orgId, Connection con) throws SQLException {
    WorkflowConf conf = new WorkflowConf();
    conf.setOrgId(orgId);
    try (PreparedStatement ps = con.prepareStatement("SELECT Name, Value FROM WorkflowConf WHERE OrgId = ?")) {
      ps.setLong(1, orgId);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          conf.getPropertyMap().put(rs.getString(1), rs.getString(2));
        }
      }
    }
    return conf;
  }
}
