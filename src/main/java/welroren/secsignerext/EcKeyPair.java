package welroren.secsignerext;

import java.math.BigInteger;

/**
 * An EC key pair: the private key (a number below the order of the curve) with its public point.
 */
public class EcKeyPair {

  private final BigInteger privateKey;
  private final EcPoint publicPoint;

  public EcKeyPair(BigInteger privateKey, EcPoint publicPoint) {
    this.privateKey = privateKey;
    this.publicPoint = publicPoint;
  }

  public BigInteger getPrivateKey() {
    return privateKey;
  }

  public EcPoint getPublicPoint() {
    return publicPoint;
  }
}
