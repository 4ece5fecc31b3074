package welroren.secsignersigg;

import welroren.secsignerext.JdkDigest;

/**
 * The digest of the signing services: SHA-256 unless another algorithm is given.
 */
public class DefaultDigester extends JdkDigest implements Digester {

  public DefaultDigester() {
    this("SHA-256");
  }

  public DefaultDigester(String algorithm) {
    super(algorithm, null);
  }
}
