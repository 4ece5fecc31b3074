package welroren.secsignerext;

import java.math.BigInteger;

/**
 * The modulus and public exponent of an RSA key.
 */
public class RsaPublicKeyParams {

  private final BigInteger modulus;
  private final BigInteger exponent;

  public RsaPublicKeyParams(BigInteger modulus, BigInteger exponent) {
    this.modulus = modulus;
    this.exponent = exponent;
  }

  public BigInteger getModulus() {
    return modulus;
  }

  public BigInteger getExponent() {
    return exponent;
  }
}
