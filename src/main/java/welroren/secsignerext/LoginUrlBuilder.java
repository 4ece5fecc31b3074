package welroren.secsignerext;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Where users log in to the dashboard.
 */
public final class LoginUrlBuilder {

  private LoginUrlBuilder() {
  }

  /** The path of the dashboard login. */
  public static String getLoginPath() {
    return "/rest/login/v1/DashboardLogin";
  }

  // --- the external signer's wizard

  /** The values as the placeholders of a page: %key% (the key in lower case) to the value. */
  public static Map<String, Object> buildParams(Map<String, ?> values) {
    Map<String, Object> params = new HashMap<>();
    values.forEach((key, value) -> params.put("%" + key.toLowerCase(Locale.ROOT) + "%", value));
    return params;
  }
}
