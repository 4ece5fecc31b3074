package welroren.secsignerext;

/**
 * HKDF (RFC 5869) with the hash function of a Digest.
 */
public final class Hkdf {

  private Hkdf() {
  }

  /** HKDF-Extract: the pseudorandom key HMAC(salt, inputKey). */
  public static byte[] extract(Digest digest, byte[] salt, byte[] inputKey) {
    return new HmacPrf(digest).mac(inputKey, salt);
  }

  /** HKDF-Expand: length bytes from the pseudorandom key and info. */
  public static byte[] expand(Digest digest, byte[] key, byte[] info, int length) {
    HmacPrf hmac = new HmacPrf(digest);
    byte[] result = new byte[length];
    byte[] block = new byte[0];
    for (int offset = 0, counter = 1; offset < length; counter++) {
      byte[] input = new byte[block.length + info.length + 1];
      System.arraycopy(block, 0, input, 0, block.length);
      System.arraycopy(info, 0, input, block.length, info.length);
      input[input.length - 1] = (byte) counter;
      block = hmac.mac(input, key);
      int n = Math.min(block.length, length - offset);
      System.arraycopy(block, 0, result, offset, n);
      offset += n;
    }
    return result;
  }
}
