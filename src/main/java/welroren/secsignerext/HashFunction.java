package welroren.secsignerext;

/**
 * SHA-1, e.g. for deriving keys.
 */
public class HashFunction extends JdkDigest {

  public HashFunction() {
    this("SHA1withRSA");
  }

  /** @param signatureName the signature algorithm made with it, e.g. "SHA1withECDSA" */
  public HashFunction(String signatureName) {
    super("SHA-1", signatureName);
  }
}
