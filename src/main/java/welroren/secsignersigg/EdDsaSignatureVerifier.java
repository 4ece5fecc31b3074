/*
 * Verifies EdDSA signatures over data when given a raw public key. The raw key bytes are first
 * wrapped in an X.509 SubjectPublicKeyInfo DER structure (an algorithm identifier plus a bit
 * string) so that the JCA KeyFactory can decode them; a JCA Signature then checks the data.
 * isSupported probes the runtime once and caches the answer. Conversion or verification errors are
 * logged and rethrown as IllegalArgumentException, while a well-formed signature that does not
 * match returns false.
 */
package welroren.secsignersigg;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import welroren.secsignerext.*;

public class EdDsaSignatureVerifier {

  /**
   * Null means the runtime has not been probed yet; the first isSupported call sets it to TRUE or
   * FALSE.
   */
  private static Boolean supported;
  
  public EdDsaSignatureVerifier() {
    super();
  }

  public static boolean isSupported() {
    if (supported == null) {
      try {
        // getInstance throws rather than returning null, so the catch below is the usual path to
        // FALSE.
        if (getKeyFactory() == null || getSignature() == null) {
          supported = Boolean.FALSE;
          Log.info("EdDSA is not supported on this java version");
        } else {
          supported = Boolean.TRUE;
          Log.info("EdDSA is supported on this java version");
        }
      } catch (NoSuchAlgorithmException e) {
        supported = Boolean.FALSE;
        Log.info("EdDSA is not supported on this java version");
      }
    }
    return supported;
  }

  private static KeyFactory getKeyFactory() throws NoSuchAlgorithmException {
    return KeyFactory.getInstance("EdDSA");
  }

  private static Signature getSignature() throws NoSuchAlgorithmException {
    return Signature.getInstance("EDDSA");
  }

  public static boolean verify(byte[] publicKey, byte[] data, byte[] signature) {
    // The key is converted first, so a malformed key fails before any signature work starts.
    return verifyWithKey(toPublicKey(publicKey), data, signature);
  }

  private static boolean verifyWithKey(PublicKey publicKey, byte[] data, byte[] signature) {
    try {
      Signature sign = getSignature();
      sign.initVerify(publicKey);
      sign.update(data);
      return sign.verify(signature);
    } catch (Exception e) {
      Log.error(e);
      Log.error("Can't verify EdDSA signature: "+e.getMessage());
      throw new IllegalArgumentException("Can't verify the EdDSA signature.");
    }
  }

  private static PublicKey toPublicKey(byte[] publicKey) {
    try {
      // reconstruct X509EncodedKeySpec
      DerSequenceBuilder builder = new DerSequenceBuilder(true);
      builder.add(new AlgorithmIdentifier(ObjectIdentifier.of(ObjectIdentifier.ED_DSA_ALGORITHM), null));
      // Zero unused bits, because the raw key is a whole number of bytes.
      builder.add(new DerBitString((byte)0, publicKey));
  
      return getKeyFactory().generatePublic(new X509EncodedKeySpec(builder.getEncoded()));
    } catch (Exception e) {
      Log.error(e);
      Log.error("Can't convert EdDSA public key: "+e.getMessage());
      throw new IllegalArgumentException("Can't convert the EdDSA public key.");
    }
  }
  
}
