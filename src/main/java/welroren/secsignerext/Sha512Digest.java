package welroren.secsignerext;

/**
 * SHA-512 over the bytes given to update.
 */
public class Sha512Digest extends JdkDigest {

  public Sha512Digest() {
    super("SHA-512");
  }

  /** @param signatureName the signature algorithm made with it, e.g. "SHA512withRSA" */
  public Sha512Digest(String signatureName) {
    super("SHA-512", signatureName);
  }
}
