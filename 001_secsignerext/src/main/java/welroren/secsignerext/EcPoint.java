package welroren.secsignerext;

import java.math.BigInteger;

/**
 * A point on an elliptic curve in affine coordinates.
 */
public class EcPoint {

  private final EcCurve curve;
  private final BigInteger x;
  private final BigInteger y;

  /**
   * @param y null for a point known only by its x coordinate (an ECDH result)
   */
  public EcPoint(EcCurve curve, BigInteger x, BigInteger y) {
    this.curve = curve;
    this.x = x;
    this.y = y;
  }

  public EcCurve getCurve() {
    return curve;
  }

  public BigInteger getX() {
    return x;
  }

  public BigInteger getY() {
    return y;
  }

  /** The x coordinate with the field length, big-endian. */
  public byte[] getXBytes() {
    return ArrayUtils.toFixedLength(x.toByteArray(), curve.getFieldLength());
  }

  /** The uncompressed encoding: 04, x, y. */
  public byte[] getEncoded() {
    int n = curve.getFieldLength();
    byte[] result = new byte[1 + 2 * n];
    result[0] = 4;
    System.arraycopy(getXBytes(), 0, result, 1, n);
    System.arraycopy(ArrayUtils.toFixedLength(y.toByteArray(), n), 0, result, 1 + n, n);
    return result;
  }
}
