package welroren.secsignerext;

/**
 * SHA-384 over the bytes given to update.
 */
public class Sha384Digest extends JdkDigest {

  public Sha384Digest() {
    super("SHA-384");
  }

  /** @param signatureName the signature algorithm made with it, e.g. "SHA384withRSA" */
  public Sha384Digest(String signatureName) {
    super("SHA-384", signatureName);
  }
}
