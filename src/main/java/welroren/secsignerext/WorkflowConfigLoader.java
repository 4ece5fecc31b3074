package welroren.secsignerext;

import welroren.workflow.bo.WorkflowConf;

/**
 * Reads the same-signer rule from the workflow configuration: "forbid_same_signer" turns it on,
 * "forbid_same_signer_actions" (action types separated by commas) limits it to these actions.
 */
public final class WorkflowConfigLoader {

  private WorkflowConfigLoader() {
  }

  /** True when the same signer may not act twice on the same documents. */
  public static boolean isForbidSameSigner(WorkflowConf conf) {
    return conf.isEnabled("forbid_same_signer");
  }

  /** True when the rule is on for the action type (all actions when none are listed). */
  public static boolean isForbidSameSigner(WorkflowConf conf, int actionId) {
    if (!isForbidSameSigner(conf)) {
      return false;
    }
    Object actions = conf.getPropertyMap().get("forbid_same_signer_actions");
    if (actions == null || String.valueOf(actions).isBlank()) {
      return true;
    }
    for (String action : String.valueOf(actions).split(",")) {
      if (action.trim().equals(String.valueOf(actionId))) {
        return true;
      }
    }
    return false;
  }
}
