package welroren.secsignerext;

import java.math.BigInteger;

/**
 * An ephemeral key pair of PACE.
 */
public class EcKeyPair {

  private final BigInteger privateKey;
  private final EcPoint publicKey;

  public EcKeyPair(BigInteger privateKey, EcPoint publicKey) {
    this.privateKey = privateKey;
    this.publicKey = publicKey;
  }

  public BigInteger getPrivateKey() {
    return privateKey;
  }

  public EcPoint getPublicKey() {
    return publicKey;
  }
}
