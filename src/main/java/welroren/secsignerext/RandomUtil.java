package welroren.secsignerext;

/**
 * Random values from the server's secure random generator.
 */
public final class RandomUtil {

  private RandomUtil() {
  }

  public static byte[] randomBytes(int length) {
    byte[] bytes = new byte[length];
    RequestContext.getRandom().nextBytes(bytes);
    return bytes;
  }
}
