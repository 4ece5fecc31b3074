package welroren.secsignersigg;

/**
 * Shell of URLs of provider redirects: the remote signature providers are issue Q's to complete; until then every
 * call fails.
 */
public class UrlUtil {

  public static String appendParameter(String url, Object parameter) {
    throw new UnsupportedOperationException(ProviderKinds.NOT_BUILT);
  }
}
