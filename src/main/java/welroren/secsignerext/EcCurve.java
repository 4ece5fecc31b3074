package welroren.secsignerext;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;

import javax.crypto.KeyAgreement;

import org.bouncycastle.jcajce.provider.asymmetric.util.EC5Util;
import org.bouncycastle.math.ec.ECCurve;

/**
 * An elliptic curve over a prime field, with the JDK's EC keys and ECDH on it.
 */
public class EcCurve {

  /** secp256r1 (NIST P-256). */
  public static final EcCurve P256 = named("secp256r1");
  /** secp384r1 (NIST P-384). */
  public static final EcCurve P384 = named("secp384r1");

  private final ECParameterSpec spec;

  public EcCurve(ECParameterSpec spec) {
    this.spec = spec;
  }

  /** The curve of the JDK's name, e.g. "secp256r1". */
  public static EcCurve named(String name) {
    try {
      AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
      params.init(new ECGenParameterSpec(name));
      return new EcCurve(params.getParameterSpec(ECParameterSpec.class));
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException("Curve " + name + " is not available", e);
    }
  }

  ECParameterSpec getSpec() {
    return spec;
  }

  /** The curve in Bouncy Castle's point arithmetic. */
  ECCurve arithmetic() {
    return EC5Util.convertCurve(spec.getCurve());
  }

  /** The length of a coordinate in bytes. */
  public int getFieldLength() {
    return (spec.getCurve().getField().getFieldSize() + 7) / 8;
  }

  /** A new key pair on this curve. */
  public EcKeyPair generateKeyPair(RandomSource random) throws GeneralSecurityException {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
    generator.initialize(spec, random);
    KeyPair pair = generator.generateKeyPair();
    ECPublicKey pub = (ECPublicKey) pair.getPublic();
    return new EcKeyPair(((ECPrivateKey) pair.getPrivate()).getS(),
        new EcPoint(this, pub.getW().getAffineX(), pub.getW().getAffineY()));
  }

  /**
   * The point privateKey * point, by ECDH. ECDH gives only the x coordinate, so the result has no
   * y coordinate.
   */
  public EcPoint multiply(BigInteger privateKey, EcPoint point) throws GeneralSecurityException {
    KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
    agreement.init(KeyFactory.getInstance("EC").generatePrivate(new ECPrivateKeySpec(privateKey, spec)));
    agreement.doPhase(toPublicKey(point), true);
    return new EcPoint(this, new BigInteger(1, agreement.generateSecret()), null);
  }

  /** The point as a JDK public key. */
  public PublicKey toPublicKey(EcPoint point) throws GeneralSecurityException {
    return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(
        new java.security.spec.ECPoint(point.getX(), point.getY()), spec));
  }

  /**
   * Reads an uncompressed point: 04, x, y.
   * @throws IllegalArgumentException for any other encoding
   */
  public EcPoint decodePoint(byte[] encoded) {
    int n = getFieldLength();
    if (encoded.length != 1 + 2 * n || encoded[0] != 4) {
      throw new IllegalArgumentException("Not an uncompressed point of " + n + " byte coordinates");
    }
    return new EcPoint(this, new BigInteger(1, Arrays.copyOfRange(encoded, 1, 1 + n)),
        new BigInteger(1, Arrays.copyOfRange(encoded, 1 + n, encoded.length)));
  }
}
