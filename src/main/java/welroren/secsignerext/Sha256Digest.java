package welroren.secsignerext;

/**
 * SHA-256 over the bytes given to update.
 */
public class Sha256Digest extends JdkDigest {

  public Sha256Digest() {
    super("SHA-256");
  }

  /** @param signatureName the signature algorithm made with it, e.g. "SHA256withRSA" */
  public Sha256Digest(String signatureName) {
    super("SHA-256", signatureName);
  }
}
