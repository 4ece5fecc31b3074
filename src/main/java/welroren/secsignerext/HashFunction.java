package welroren.secsignerext;

/**
 * SHA-1, e.g. for deriving keys.
 */
public class HashFunction extends JdkDigest {

  public HashFunction() {
    super("SHA-1", "SHA1withRSA");
  }
}
