/*
 * SHA3-512 digest; its only constructor also requires a signature algorithm name.
 */
package welroren.secsignerext;

/**
 * SHA3-512.
 */
public class Sha3_512Hash extends JdkDigest {

  public Sha3_512Hash(String signatureName) {
    super("SHA3-512", signatureName);
  }
}
