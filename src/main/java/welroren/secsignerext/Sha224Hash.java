/*
 * SHA-224 digest; its only constructor also requires a signature algorithm name.
 */
package welroren.secsignerext;

/**
 * SHA-224.
 */
public class Sha224Hash extends JdkDigest {

  public Sha224Hash(String signatureName) {
    super("SHA-224", signatureName);
  }
}
