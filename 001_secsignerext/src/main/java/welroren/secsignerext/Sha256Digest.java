package welroren.secsignerext;

/**
 * SHA-256 over the bytes given to update.
 */
public class Sha256Digest extends JdkDigest {

  public Sha256Digest() {
    super("SHA-256");
  }
}
