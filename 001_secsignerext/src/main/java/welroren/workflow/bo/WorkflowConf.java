package welroren.workflow.bo;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The workflow configuration of an organisation (table WorkflowConf): its settings by name. What
 * the database does not set has the default of the code: a named option is off.
 */
public class WorkflowConf {

  private Long orgId;
  private final Map<String, Object> propertyMap = new LinkedHashMap<>();

  public Long getOrgId() {
    return orgId;
  }

  public void setOrgId(Long orgId) {
    this.orgId = orgId;
  }

  /** The settings by name; the map is the object's own, to add to. */
  public Map<String, Object> getPropertyMap() {
    return propertyMap;
  }

  /** True when the named option is set to "true"; off unless the database turns it on. */
  public boolean isEnabled(String name) {
    return Boolean.parseBoolean(String.valueOf(propertyMap.get(name)));
  }
}
