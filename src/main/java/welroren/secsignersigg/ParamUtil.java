package welroren.secsignersigg;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The query parameters of the URLs that send the user to a remote signature provider.
 */
public final class ParamUtil {

  private ParamUtil() {
  }

  /** The parameter as a query has it: "name=value", the value URL-encoded. */
  public static String param(String name, String value) {
    return name + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8);
  }
}
