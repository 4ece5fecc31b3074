package welroren.secsignerext;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Checks RSASSA-PSS signatures (RFC 8017, EMSA-PSS with MGF1 over the same hash) of a hash value
 * that was computed beforehand.
 */
public final class RsaPssVerifier {

  private RsaPssVerifier() {
  }

  /**
   * @param signature the signature bytes
   * @param hash the hash of the signed message
   * @param saltLength the salt length in bytes
   * @param algorithm the JDK name of the hash, e.g. "SHA-256"
   * @param key the signer's public key
   * @return true if the signature is valid
   */
  public static boolean verify(byte[] signature, byte[] hash, int saltLength, String algorithm,
      RsaPublicKeyParams key) {
    BigInteger n = key.getModulus();
    int emBits = n.bitLength() - 1;
    int emLen = (emBits + 7) / 8;
    int hLen = hash.length;
    byte[] em = ArrayUtils.toFixedLength(
        new BigInteger(1, signature).modPow(key.getExponent(), n).toByteArray(), emLen);
    if (em[emLen - 1] != (byte) 0xbc || emLen < hLen + saltLength + 2) {
      return false;
    }
    byte[] h = Arrays.copyOfRange(em, emLen - hLen - 1, emLen - 1);
    byte[] db = Arrays.copyOf(em, emLen - hLen - 1);
    byte[] mask = mgf1(algorithm, h, db.length);
    for (int i = 0; i < db.length; i++) {
      db[i] ^= mask[i];
    }
    db[0] &= 0xff >>> (8 * emLen - emBits);
    int zeros = emLen - hLen - saltLength - 2;
    for (int i = 0; i < zeros; i++) {
      if (db[i] != 0) {
        return false;
      }
    }
    return db[zeros] == 1 && MessageDigest.isEqual(h,
        saltedHash(algorithm, hash, Arrays.copyOfRange(db, db.length - saltLength, db.length)));
  }

  /** H = Hash(8 zero bytes, hash, salt), the value that EMSA-PSS masks with. */
  static byte[] saltedHash(String algorithm, byte[] hash, byte[] salt) {
    MessageDigest md = messageDigest(algorithm);
    md.update(new byte[8]);
    md.update(hash);
    return md.digest(salt);
  }

  /** The mask generation function MGF1. */
  static byte[] mgf1(String algorithm, byte[] seed, int length) {
    MessageDigest md = messageDigest(algorithm);
    byte[] result = new byte[length];
    for (int offset = 0, counter = 0; offset < length; counter++) {
      md.update(seed);
      md.update(new byte[] {(byte) (counter >>> 24), (byte) (counter >>> 16), (byte) (counter >>> 8),
        (byte) counter});
      byte[] block = md.digest();
      int n = Math.min(block.length, length - offset);
      System.arraycopy(block, 0, result, offset, n);
      offset += n;
    }
    return result;
  }

  private static MessageDigest messageDigest(String algorithm) {
    try {
      return MessageDigest.getInstance(algorithm);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(algorithm + " is not available", e);
    }
  }
}
