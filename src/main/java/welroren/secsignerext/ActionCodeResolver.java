package welroren.secsignerext;

import java.util.Set;

import welroren.workflow.bo.WorkflowConf;

/**
 * The action types of workflow steps.
 */
public final class ActionCodeResolver {

  /** The known action types: 1 sign, 2 approve, 3 view. */
  private static final Set<Integer> ACTIONS = Set.of(1, 2, 3);

  private ActionCodeResolver() {
  }

  /** True for a known action type. */
  public static boolean isValid(int code) {
    return ACTIONS.contains(code);
  }

  /** The name of the action type (sign, approve, view); "#" and the code for another. */
  public static String actionName(int code) {
    switch (code) {
      case 1:
        return "sign";
      case 2:
        return "approve";
      case 3:
        return "view";
      default:
        return "#" + code;
    }
  }

  // --- the external signer's wizard: action types of remote signatures (8 advanced, 9 qualified,
  // 17 seal, 18 simple), and per action type the workflow configuration's options
  // "postalFinish.<type>" and "explicitRights.<type>"

  private static final Set<Integer> REMOTE = Set.of(8, 9, 17, 18);

  /** True for an action type of a remote signature. */
  public static boolean isRemote(int code) {
    return REMOTE.contains(code);
  }

  /** True when the configuration lets the action type finish by post (without identification). */
  public static boolean isAllowed(int code, WorkflowConf conf) {
    return conf.isEnabled("postalFinish." + code);
  }

  /** The rights that the signer of the action type declares explicitly, as the configuration names them. */
  public static String getExplicitRights(int code, WorkflowConf conf) {
    Object rights = conf.getPropertyMap().get("explicitRights." + code);
    return rights == null ? null : String.valueOf(rights);
  }
}
