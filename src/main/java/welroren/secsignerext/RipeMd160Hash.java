/*
 * Binds the JDK names of RIPEMD-160 and its RSA signature to JdkDigest.
 */
package welroren.secsignerext;

/**
 * RIPEMD-160.
 */
public class RipeMd160Hash extends JdkDigest {

  public RipeMd160Hash() {
    super("RIPEMD160", "RIPEMD160withRSA");
  }
}
