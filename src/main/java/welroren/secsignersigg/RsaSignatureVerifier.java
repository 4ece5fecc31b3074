/*
 * Checks an RSA PKCS#1 v1.5 signature by decrypting it with the public key and comparing the
 * DigestInfo's digest with a slice of the caller's hash; any caught failure is logged and reported
 * as false.
 */
package welroren.secsignersigg;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.x509.DigestInfo;

import welroren.secsignerext.Log;

/**
 * Verifies RSA PKCS#1 v1.5 signatures over a hash that the caller computed.
 */
public final class RsaSignatureVerifier {

  private RsaSignatureVerifier() {
  }

  /**
   * Whether the signature holds the digest {@code hash[offset..offset+length)}.
   */
  public static boolean verify(byte[] signature, byte[] hash, int offset, int length, RsaPublicKey key) {
    try {
      Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      cipher.init(Cipher.DECRYPT_MODE, key.toPublicKey());
      DigestInfo digestInfo = DigestInfo.getInstance(cipher.doFinal(signature));
      // isEqual compares lengths as well as bytes, so a digest of another length than the slice
      // never matches.
      return MessageDigest.isEqual(digestInfo.getDigest(), Arrays.copyOfRange(hash, offset, offset + length));
    } catch (GeneralSecurityException | IllegalArgumentException e) {
      Log.error("Can't verify the RSA signature: " + e.getMessage());
      return false;
    }
  }
}
