package welroren.secsignerext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welroren.workflow.bo.WorkflowConf;

/**
 * Loads the workflow configuration of organisations from the database for a request, once per
 * organisation; an organisation without a row gets the code's defaults.
 */
@ServiceComponent
public class WorkflowConfigProvider {

  @Injectable
  private Connection connection;

  private final Map<Long, WorkflowConf> configs = new HashMap<>();

  /** The configuration of the organisation. */
  public WorkflowConf getConfig(Long orgId) throws SQLException {
    WorkflowConf config = configs.get(orgId);
    if (config != null) {
      return config;
    }
    WorkflowConf pattern = new WorkflowConf();
    pattern.setOrgId(orgId);
    pattern.setLimit(1);
    try (PreparedStatement ps = pattern.prepareSelect(connection); ResultSet rs = ps.executeQuery()) {
      config = rs.next() ? BusinessObject.read(rs, WorkflowConf.class) : pattern;
    }
    try (PreparedStatement ps = connection.prepareStatement(
        "SELECT name, enabled FROM WorkflowConfOption WHERE orgId = ?")) {
      BusinessObject.bind(ps, List.of(orgId));
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          config.setOption(rs.getString(1), rs.getBoolean(2));
        }
      }
    }
    configs.put(orgId, config);
    return config;
  }
}
