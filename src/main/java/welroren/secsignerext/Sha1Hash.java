package welroren.secsignerext;

/**
 * SHA-1 over the bytes given to update.
 */
public class Sha1Hash extends JdkDigest {

  public Sha1Hash() {
    super("SHA-1");
  }
}
