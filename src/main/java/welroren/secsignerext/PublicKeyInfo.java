package welroren.secsignerext;

/**
 * The public key of a certificate, as far as the CMS code uses it: its algorithm.
 */
public class PublicKeyInfo {

  private final AlgorithmIdentifier algorithm;

  PublicKeyInfo(AlgorithmIdentifier algorithm) {
    this.algorithm = algorithm;
  }

  public AlgorithmIdentifier getAlgorithm() {
    return algorithm;
  }
}
