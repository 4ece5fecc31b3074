package welroren.secsignersigg;

import org.bouncycastle.asn1.ASN1Encodable;

/**
 * An X.509 AlgorithmIdentifier: algorithm and optional parameters.
 */
public class AlgorithmIdentifier extends org.bouncycastle.asn1.x509.AlgorithmIdentifier {

  /** @param parameters the parameters; null leaves them out */
  public AlgorithmIdentifier(ObjectIdentifier algorithm, ASN1Encodable parameters) {
    super(algorithm, parameters);
  }
}
