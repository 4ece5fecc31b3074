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
}
