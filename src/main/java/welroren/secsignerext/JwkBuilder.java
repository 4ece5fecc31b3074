package welroren.secsignerext;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;

/**
 * Builds JSON Web Keys (RFC 7517) of RSA certificates.
 */
public final class JwkBuilder {

  private JwkBuilder() {
  }

  /**
   * The JWK of the certificate's RSA key for RS256.
   *
   * @param use the key's use, e.g. "sig"
   * @param keyId the "kid"
   * @param withThumbprint adds the certificate's SHA-256 thumbprint ("x5t#S256")
   */
  public static HashMap<String, String> createJwk(X509Certificate certificate, String use, String keyId,
      boolean withThumbprint) {
    RSAPublicKey key = (RSAPublicKey) certificate.getPublicKey();
    HashMap<String, String> jwk = new HashMap<>();
    jwk.put("kty", "RSA");
    jwk.put("use", use);
    jwk.put("kid", keyId);
    jwk.put("alg", "RS256");
    jwk.put("n", base64Url(key.getModulus()));
    jwk.put("e", base64Url(key.getPublicExponent()));
    if (withThumbprint) {
      jwk.put("x5t#S256", thumbprint(certificate));
    }
    return jwk;
  }

  /** The base64url SHA-256 of the certificate's DER. */
  static String thumbprint(X509Certificate certificate) {
    try {
      return Base64.getUrlEncoder().withoutPadding()
          .encodeToString(MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded()));
    } catch (CertificateEncodingException | NoSuchAlgorithmException e) {
      throw new IllegalStateException("Cannot hash the certificate: " + e.getMessage(), e);
    }
  }

  /** The unsigned big-endian bytes of the number, base64url without padding. */
  private static String base64Url(BigInteger value) {
    byte[] bytes = value.toByteArray();
    if (bytes.length > 1 && bytes[0] == 0) {
      bytes = Arrays.copyOfRange(bytes, 1, bytes.length);
    }
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }
}
