/*
 * SHA3-256 digest; its only constructor also requires a signature algorithm name.
 */
package welroren.secsignerext;

/**
 * SHA3-256.
 */
public class Sha3_256Hash extends JdkDigest {

  public Sha3_256Hash(String signatureName) {
    super("SHA3-256", signatureName);
  }
}
