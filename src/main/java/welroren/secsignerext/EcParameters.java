package welroren.secsignerext;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.security.spec.ECParameterSpec;
import java.text.ParseException;

import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.jcajce.provider.asymmetric.util.EC5Util;

/**
 * The elliptic curve domain parameters of a PACE run, given by their standardized identifier
 * (BSI TR-03110), with a generator that the mapping of PACE may replace.
 */
public class EcParameters extends EcCurve {

  private final int parameterId;
  private EcPoint generator;

  public EcParameters(int parameterId) {
    super(named(parameterId));
    this.parameterId = parameterId;
  }

  /** The curve of the identifier; null for one not known. */
  private static ECParameterSpec named(int parameterId) {
    String name;
    switch (parameterId) {
    case 12: name = "secp256r1"; break;
    case 13: name = "brainpoolP256r1"; break;
    case 15: name = "secp384r1"; break;
    case 16: name = "brainpoolP384r1"; break;
    case 17: name = "brainpoolP512r1"; break;
    default: return null;
    }
    X9ECParameters parameters = CustomNamedCurves.getByName(name);
    return EC5Util.convertToSpec(null == parameters ? ECNamedCurveTable.getByName(name) : parameters);
  }

  /** The curve's parameters; an identifier not known throws. */
  private ECParameterSpec curve() throws ParseException {
    if (null == getSpec()) {
      throw new ParseException("Unknown standardized domain parameters " + parameterId, 0);
    }
    return getSpec();
  }

  public EcPoint getGenerator() throws ParseException {
    java.security.spec.ECPoint g = curve().getGenerator();
    return null == generator ? new EcPoint(this, g.getAffineX(), g.getAffineY()) : generator;
  }

  public void setGenerator(EcPoint generator) {
    this.generator = generator;
  }

  /** A key pair on the generator. */
  public EcKeyPair generateKeyPair(SecureRandom random) throws ParseException {
    BigInteger order = curve().getOrder();
    BigInteger privateKey;
    do {
      privateKey = new BigInteger(order.bitLength(), random);
    } while (privateKey.signum() == 0 || privateKey.compareTo(order) >= 0);
    return new EcKeyPair(privateKey, getGenerator().multiply(privateKey));
  }

  /** The point of the key agreement: the other side's point times the private key. */
  public EcPoint computeSharedPoint(BigInteger privateKey, EcPoint point) {
    return point.multiply(privateKey);
  }

  /** The shared secret of the key agreement: the x-coordinate of the shared point. */
  public byte[] computeSharedSecret(BigInteger privateKey, EcPoint point) {
    return computeSharedPoint(privateKey, point).getXBytes();
  }
}
