package welroren.secsignersigg;

/**
 * Shell of URL parameters of provider redirects: the remote signature providers are issue Q's to complete; until then every
 * call fails.
 */
public class ParamUtil {

  public static Object param(String name, String value) {
    throw new UnsupportedOperationException(ProviderKinds.NOT_BUILT);
  }
}
