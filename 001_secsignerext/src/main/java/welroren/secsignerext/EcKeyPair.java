package welroren.secsignerext;

import java.security.PrivateKey;

/**
 * An EC private key with its public point.
 */
public class EcKeyPair {

  private final PrivateKey privateKey;
  private final EcPoint publicPoint;

  public EcKeyPair(PrivateKey privateKey, EcPoint publicPoint) {
    this.privateKey = privateKey;
    this.publicPoint = publicPoint;
  }

  public PrivateKey getPrivateKey() {
    return privateKey;
  }

  public EcPoint getPublicPoint() {
    return publicPoint;
  }
}
