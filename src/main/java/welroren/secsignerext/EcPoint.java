package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.text.ParseException;

import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;

/**
 * A point on an elliptic curve in affine coordinates, with the point arithmetic of PACE.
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

  /** The point of its uncompressed encoding (04 x y); a point not on the curve throws. */
  public EcPoint(EcCurve curve, byte[] encoded) throws ParseException {
    this.curve = curve;
    try {
      ECPoint point = curve.arithmetic().decodePoint(encoded).normalize();
      this.x = point.getAffineXCoord().toBigInteger();
      this.y = point.getAffineYCoord().toBigInteger();
    } catch (IllegalArgumentException e) {
      throw new ParseException("No point of the curve: " + e.getMessage(), 0);
    }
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

  /** The x coordinate with the field length, big-endian (the compression of TR-03110). */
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

  public byte[] encode() throws IOException {
    return getEncoded();
  }

  public EcPoint multiply(BigInteger factor) {
    return of(point().multiply(factor));
  }

  public EcPoint add(EcPoint other) {
    return of(point().add(other.point()));
  }

  private ECPoint point() {
    return curve.arithmetic().createPoint(x, y);
  }

  private EcPoint of(ECPoint point) {
    ECPoint p = point.normalize();
    return new EcPoint(curve, p.getAffineXCoord().toBigInteger(), p.getAffineYCoord().toBigInteger());
  }

  /**
   * The public key data object (7F49): the protocol's object identifier, the domain parameters when
   * asked (81 to 87) and the point (86).
   */
  public byte[] encodeWithOid(byte[] encodedOid, boolean withParameters) throws IOException {
    ByteArrayOutputStream content = new ByteArrayOutputStream();
    content.write(encodedOid);
    if (withParameters) {
      ECParameterSpec spec = curve.getSpec();
      ECCurve arithmetic = curve.arithmetic();
      java.security.spec.ECPoint g = spec.getGenerator();
      content.write(new DynamicAuthData(0x81, ((ECFieldFp) spec.getCurve().getField()).getP().toByteArray()).getEncoded());
      content.write(new DynamicAuthData(0x82, arithmetic.getA().getEncoded()).getEncoded());
      content.write(new DynamicAuthData(0x83, arithmetic.getB().getEncoded()).getEncoded());
      content.write(new DynamicAuthData(0x84, new EcPoint(curve, g.getAffineX(), g.getAffineY()).getEncoded()).getEncoded());
      content.write(new DynamicAuthData(0x85, spec.getOrder().toByteArray()).getEncoded());
      content.write(new DynamicAuthData(0x87, BigInteger.valueOf(spec.getCofactor()).toByteArray()).getEncoded());
    }
    content.write(new DynamicAuthData(0x86, encode()).getEncoded());
    return new DynamicAuthData(0x7F49, content.toByteArray()).getEncoded();
  }
}
