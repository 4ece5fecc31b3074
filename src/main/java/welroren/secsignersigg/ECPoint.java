package welroren.secsignersigg;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.util.Objects;

import welroren.secsignerext.EcCurve;
import welroren.secsignerext.EcPoint;

/**
 * An elliptic curve public key: the point (x, y) on a curve known by its name.
 */
public class ECPoint extends EcPoint {

  private final String curveName;

  /**
   * @param curveName the curve's name or object identifier as the JDK knows it, e.g. "secp256r1"
   */
  public ECPoint(BigInteger x, BigInteger y, String curveName) {
    super(EcCurve.named(curveName), x, y);
    this.curveName = curveName;
  }

  public String getCurveName() {
    return curveName;
  }

  /** The point as a JDK public key. */
  PublicKey toPublicKey() throws GeneralSecurityException {
    return getCurve().toPublicKey(this);
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof ECPoint)) {
      return false;
    }
    ECPoint point = (ECPoint) other;
    return getX().equals(point.getX()) && getY().equals(point.getY()) && curveName.equals(point.curveName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(getX(), getY(), curveName);
  }
}
