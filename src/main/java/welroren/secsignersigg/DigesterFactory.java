package welroren.secsignersigg;

/**
 * Makes digests by algorithm name.
 */
public final class DigesterFactory {

  private DigesterFactory() {
  }

  public static Digester create(String algorithm) {
    return new DefaultDigester(algorithm);
  }
}
