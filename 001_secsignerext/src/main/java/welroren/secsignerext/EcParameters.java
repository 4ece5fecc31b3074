package welroren.secsignerext;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.ParseException;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.ec.CustomNamedCurves;

/**
 * The elliptic curve domain parameters of a PACE run, given by their standardized identifier
 * (BSI TR-03110), with a generator that the mapping of PACE may replace.
 */
public class EcParameters {

  private final int parameterId;
  private EcPoint generator;

  public EcParameters(int parameterId) {
    this.parameterId = parameterId;
  }

  /** The curve's parameters; an identifier not known throws. */
  X9ECParameters curve() throws ParseException {
    String name;
    switch (parameterId) {
    case 12: name = "secp256r1"; break;
    case 13: name = "brainpoolP256r1"; break;
    case 15: name = "secp384r1"; break;
    case 16: name = "brainpoolP384r1"; break;
    case 17: name = "brainpoolP512r1"; break;
    default: throw new ParseException("Unknown standardized domain parameters " + parameterId, 0);
    }
    X9ECParameters parameters = CustomNamedCurves.getByName(name);
    return null == parameters ? org.bouncycastle.asn1.x9.ECNamedCurveTable.getByName(name) : parameters;
  }

  public EcPoint getGenerator() throws ParseException {
    return null == generator ? new EcPoint(this, curve().getG()) : generator;
  }

  public void setGenerator(EcPoint generator) {
    this.generator = generator;
  }

  /** A key pair on the generator. */
  public EcKeyPair generateKeyPair(SecureRandom random) throws ParseException {
    BigInteger order = curve().getN();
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
    return computeSharedPoint(privateKey, point).getCompressedEncoding();
  }
}
