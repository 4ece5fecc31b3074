package welroren.secsignersigg;

import welroren.secsignerext.Digest;

/**
 * A digest of the signing services, which names its algorithm as the JDK does.
 */
public interface Digester extends Digest {

  /** The JDK name of the algorithm, e.g. "SHA-256". */
  default String getAlgorithm() {
    return getAlgorithmId();
  }
}
