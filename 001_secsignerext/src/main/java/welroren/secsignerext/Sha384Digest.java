package welroren.secsignerext;

/**
 * SHA-384 over the bytes given to update.
 */
public class Sha384Digest extends JdkDigest {

  public Sha384Digest() {
    super("SHA-384");
  }
}
