package welroren.secsignersigg;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.Map;

import welroren.secsignerext.Digest;
import welroren.secsignerext.Log;
import welroren.secsignerext.Sha256Digest;
import welroren.secsignerext.Sha384Digest;
import welroren.secsignerext.Sha512Digest;

/**
 * Signature checks of attestation statements, the digest of a signature algorithm, and the COSE
 * key labels of a credential public key map.
 */
public final class AttestationUtil {

  /** COSE key label of the RSA modulus (n). */
  public static final int MODULUS = -1;
  /** COSE key label of the x coordinate of an EC2 or OKP key. */
  public static final int PUBLIC_KEY_X = -2;
  /** COSE key label of the y coordinate of an EC2 key. */
  public static final int PUBLIC_KEY_Y = -3;

  private static final int KEY_TYPE = 1;
  private static final int ALGORITHM = 3;
  private static final int CURVE = -1;
  private static final int EXPONENT = -2;
  private static final int KEY_TYPE_OKP = 1;
  private static final int KEY_TYPE_EC2 = 2;

  private AttestationUtil() {
  }

  /**
   * Verifies a signature with an EC key (point), else with an RSA key (modulus, exponent).
   *
   * @param algorithm the signature algorithm, e.g. "SHA256withECDSA"
   */
  public static boolean verifySignature(String algorithm, ECPoint point, byte[] modulus, byte[] exponent,
      byte[] data, byte[] signature) {
    try {
      PublicKey key = point != null ? point.toPublicKey() : KeyFactory.getInstance("RSA").generatePublic(
          new RSAPublicKeySpec(new BigInteger(1, modulus), new BigInteger(1, exponent)));
      Signature verifier = Signature.getInstance(algorithm);
      verifier.initVerify(key);
      verifier.update(data);
      return verifier.verify(signature);
    } catch (GeneralSecurityException e) {
      Log.error("Can't verify the " + algorithm + " signature: " + e.getMessage());
      return false;
    }
  }

  /** Verifies a signature with a COSE public key (EC2, RSA or OKP, with its algorithm). */
  public static boolean verifySignature(Map<Integer, Object> coseKey, byte[] data, byte[] signature) {
    int keyType = (Integer) coseKey.get(KEY_TYPE);
    if (keyType == KEY_TYPE_OKP) {
      return EdDsaSignatureVerifier.verify((byte[]) coseKey.get(PUBLIC_KEY_X), data, signature);
    }
    String algorithm = AlgorithmMapper.fromCoseAlgorithm((Integer) coseKey.get(ALGORITHM));
    if (keyType == KEY_TYPE_EC2) {
      String curve = new String[] {null, "secp256r1", "secp384r1", "secp521r1"}[(Integer) coseKey.get(CURVE)];
      ECPoint point = new ECPoint(new BigInteger(1, (byte[]) coseKey.get(PUBLIC_KEY_X)),
          new BigInteger(1, (byte[]) coseKey.get(PUBLIC_KEY_Y)), curve);
      return verifySignature(algorithm, point, null, null, data, signature);
    }
    return verifySignature(algorithm, null, (byte[]) coseKey.get(MODULUS), (byte[]) coseKey.get(EXPONENT),
        data, signature);
  }

  /** The digest of a signature algorithm, e.g. SHA-256 for "SHA256withRSA". */
  public static Digest createDigest(String algorithm) {
    if (algorithm.startsWith("SHA256")) {
      return new Sha256Digest();
    } else if (algorithm.startsWith("SHA384")) {
      return new Sha384Digest();
    } else if (algorithm.startsWith("SHA512")) {
      return new Sha512Digest();
    }
    throw new IllegalArgumentException("No digest for the algorithm " + algorithm);
  }
}
