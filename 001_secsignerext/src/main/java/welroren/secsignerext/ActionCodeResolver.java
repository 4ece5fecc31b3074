package welroren.secsignerext;

import java.util.Set;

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
}
