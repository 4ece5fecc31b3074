package welroren.secsignerext;

/**
 * SHA-512 over the bytes given to update.
 */
public class Sha512Digest extends JdkDigest {

  public Sha512Digest() {
    super("SHA-512");
  }
}
