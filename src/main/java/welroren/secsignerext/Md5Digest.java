package welroren.secsignerext;

/**
 * MD5 over the bytes given to update.
 */
public class Md5Digest extends JdkDigest {

  public Md5Digest() {
    super("MD5");
  }
}
