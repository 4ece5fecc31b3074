package welroren.secsignersigg;

/**
 * Maps COSE algorithm identifiers to the names of the JDK's signature algorithms.
 */
public final class AlgorithmMapper {

  private AlgorithmMapper() {
  }

  /**
   * @param coseAlgorithm the COSE identifier, e.g. -7 for ES256
   * @return the signature algorithm, e.g. "SHA256withECDSA"
   * @throws IllegalArgumentException for an identifier that is not supported
   */
  public static String fromCoseAlgorithm(int coseAlgorithm) {
    switch (coseAlgorithm) {
      case -7:
        return "SHA256withECDSA";
      case -35:
        return "SHA384withECDSA";
      case -36:
        return "SHA512withECDSA";
      case -257:
        return "SHA256withRSA";
      case -258:
        return "SHA384withRSA";
      case -259:
        return "SHA512withRSA";
      case -8:
        return "Ed25519";
      default:
        throw new IllegalArgumentException("Unsupported COSE algorithm " + coseAlgorithm);
    }
  }
}
