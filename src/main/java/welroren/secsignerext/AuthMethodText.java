package welroren.secsignerext;

import java.util.Map;

/**
 * The names of the authentication methods that a step may require of its signer.
 */
public final class AuthMethodText {

  private static final Map<Integer, String> NAMES = Map.of(1, "none", 2, "password", 3, "sms", 4, "email",
      5, "secsignid");

  private AuthMethodText() {
  }

  /** The method's name; "unknown" for an id that is none. */
  public static String getName(int id) {
    return NAMES.getOrDefault(id, "unknown");
  }
}
