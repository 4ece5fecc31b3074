package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.math.ec.ECPoint;

/**
 * A point of the curve of PACE's domain parameters.
 */
public class EcPoint {

  private final EcParameters parameters;
  private final ECPoint point;

  EcPoint(EcParameters parameters, ECPoint point) {
    this.parameters = parameters;
    this.point = point.normalize();
  }

  /** The point of its uncompressed encoding (04 x y); a point not on the curve throws. */
  public EcPoint(EcParameters parameters, byte[] encoded) throws ParseException {
    this.parameters = parameters;
    try {
      this.point = parameters.curve().getCurve().decodePoint(encoded).normalize();
    } catch (IllegalArgumentException e) {
      throw new ParseException("No point of the curve: " + e.getMessage(), 0);
    }
  }

  public EcPoint multiply(BigInteger factor) {
    return new EcPoint(parameters, point.multiply(factor));
  }

  public EcPoint add(EcPoint other) {
    return new EcPoint(parameters, point.add(other.point));
  }

  /** The uncompressed encoding 04 x y. */
  public byte[] encode() throws IOException {
    return point.getEncoded(false);
  }

  /**
   * The public key data object (7F49): the protocol's object identifier, the domain parameters when
   * asked (81 to 87) and the point (86).
   */
  public byte[] encodeWithOid(byte[] encodedOid, boolean withParameters) throws IOException {
    ByteArrayOutputStream content = new ByteArrayOutputStream();
    content.write(encodedOid);
    if (withParameters) {
      X9ECParameters curve;
      try {
        curve = parameters.curve();
      } catch (ParseException e) {
        throw new IOException(e.getMessage(), e);
      }
      content.write(new DynamicAuthData(0x81, curve.getCurve().getField().getCharacteristic().toByteArray()).getEncoded());
      content.write(new DynamicAuthData(0x82, curve.getCurve().getA().getEncoded()).getEncoded());
      content.write(new DynamicAuthData(0x83, curve.getCurve().getB().getEncoded()).getEncoded());
      content.write(new DynamicAuthData(0x84, curve.getG().getEncoded(false)).getEncoded());
      content.write(new DynamicAuthData(0x85, curve.getN().toByteArray()).getEncoded());
      content.write(new DynamicAuthData(0x87, curve.getH().toByteArray()).getEncoded());
    }
    content.write(new DynamicAuthData(0x86, encode()).getEncoded());
    return new DynamicAuthData(0x7F49, content.toByteArray()).getEncoded();
  }

  /** The compression of TR-03110: the x-coordinate. */
  public byte[] getCompressedEncoding() {
    return point.getAffineXCoord().getEncoded();
  }
}
