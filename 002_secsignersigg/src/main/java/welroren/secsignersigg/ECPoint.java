package welroren.secsignersigg;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPublicKeySpec;
import java.util.Objects;

/**
 * An elliptic curve public key: the point (x, y) on a named curve.
 */
public class ECPoint {

  private final BigInteger x;
  private final BigInteger y;
  private final String curveName;

  /**
   * @param curveName the curve's name or object identifier as the JDK knows it, e.g. "secp256r1"
   */
  public ECPoint(BigInteger x, BigInteger y, String curveName) {
    this.x = x;
    this.y = y;
    this.curveName = curveName;
  }

  public BigInteger getX() {
    return x;
  }

  public BigInteger getY() {
    return y;
  }

  public String getCurveName() {
    return curveName;
  }

  /** The point as a JDK public key. */
  PublicKey toPublicKey() throws GeneralSecurityException {
    AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
    parameters.init(new ECGenParameterSpec(curveName));
    ECParameterSpec spec = parameters.getParameterSpec(ECParameterSpec.class);
    return KeyFactory.getInstance("EC").generatePublic(
        new ECPublicKeySpec(new java.security.spec.ECPoint(x, y), spec));
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof ECPoint)) {
      return false;
    }
    ECPoint point = (ECPoint) other;
    return x.equals(point.x) && y.equals(point.y) && curveName.equals(point.curveName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(x, y, curveName);
  }
}
