/*
 * Computes an HMAC with the JDK Mac whose name is built from a Digest's algorithm. Each mac call
 * gets and keys a new Mac, so an instance keeps no state between calls.
 */
package welroren.secsignerext;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC with the hash function of a Digest (JDK "Hmac..." algorithms).
 */
public class HmacPrf {

  private final String algorithm;
  private final int macLength;

  public HmacPrf(Digest digest) {
    // SHA-3 names keep their hyphen and other names lose it: "SHA-256" gives "HmacSHA256", and
    // "SHA3-256" gives "HmacSHA3-256".
    this.algorithm = "Hmac" + (digest.getAlgorithmId().startsWith("SHA3-")
        ? digest.getAlgorithmId() : digest.getAlgorithmId().replace("-", ""));
    this.macLength = digest.getDigestLength();
  }

  /** The HMAC of data under key. */
  public byte[] mac(byte[] data, byte[] key) {
    try {
      Mac mac = Mac.getInstance(algorithm);
      mac.init(new SecretKeySpec(key, algorithm));
      return mac.doFinal(data);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(algorithm + " is not available", e);
    }
  }

  public int getMacLength() {
    return macLength;
  }
}
