package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import welroren.secsignersigg.WorkflowConfigDao;
import welroren.workflow.bo.WorkflowConf;

/**
 * Loads the workflow configuration of organisations from the database for a request, once per
 * organisation; an organisation without rows gets the code's defaults.
 */
@ServiceComponent
public class WorkflowConfigProvider {

  @Injectable
  private Connection connection;

  private final Map<Long, WorkflowConf> configs = new HashMap<>();

  /** The configuration of the organisation. */
  public WorkflowConf getConfig(Long orgId) throws SQLException {
    WorkflowConf config = configs.get(orgId);
    if (config == null) {
      config = new WorkflowConfigDao(null, null).loadByOrgId(orgId, connection);
      configs.put(orgId, config);
    }
    return config;
  }
}
