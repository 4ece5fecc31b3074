package welroren.workflow.bo;

import java.util.HashMap;
import java.util.Map;

import welroren.secsignerext.BusinessObject;

/**
 * The workflow configuration of an organisation (table WorkflowConf) with its named options
 * (table WorkflowConfOption). What the database does not set has the default of the code: a named
 * option is off.
 */
public class WorkflowConf extends BusinessObject {

  private Long orgId;

  private final transient Map<String, Boolean> options = new HashMap<>();

  public void setOrgId(Long orgId) {
    this.orgId = orgId;
  }

  /** Sets the named option, as read from the database. */
  public void setOption(String name, boolean enabled) {
    options.put(name, enabled);
  }

  /** True when the named option is on; off unless the database turns it on. */
  public boolean isEnabled(String name) {
    return options.getOrDefault(name, Boolean.FALSE);
  }
}
