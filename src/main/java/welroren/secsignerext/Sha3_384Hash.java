/*
 * SHA3-384 digest; its only constructor also requires a signature algorithm name.
 */
package welroren.secsignerext;

/**
 * SHA3-384.
 */
public class Sha3_384Hash extends JdkDigest {

  public Sha3_384Hash(String signatureName) {
    super("SHA3-384", signatureName);
  }
}
