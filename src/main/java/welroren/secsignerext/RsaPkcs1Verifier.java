package welroren.secsignerext;

import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;

/**
 * Reads PKCS#1 v1.5 signature blocks (type 1) after the raw RSA operation.
 */
public final class RsaPkcs1Verifier {

  /** The DER DigestInfo in front of a hash value, by JDK hash name. */
  private static final Map<String, byte[]> DIGEST_INFO = Map.of(
      "SHA-1", HexUtil.decode("3021300906052b0e03021a05000414"),
      "SHA-256", HexUtil.decode("3031300d060960864801650304020105000420"),
      "SHA-384", HexUtil.decode("3041300d060960864801650304020205000430"),
      "SHA-512", HexUtil.decode("3051300d060960864801650304020305000440"));

  private RsaPkcs1Verifier() {
  }

  /**
   * The content of a signature block 00 01 FF .. FF 00 content; the leading zero may be missing.
   * @param withDigestInfo true if the content is a DigestInfo; then only its hash value is returned
   * @param algorithm the JDK name of the hash in the DigestInfo
   * @throws ParseException if the block or the DigestInfo is malformed
   */
  public static byte[] unpad(byte[] block, boolean withDigestInfo, String algorithm)
    throws ParseException {
    int i = block.length > 0 && block[0] == 0 ? 1 : 0;
    if (i >= block.length || block[i] != 1) {
      throw new ParseException("No PKCS#1 signature block", i);
    }
    for (i++; i < block.length && block[i] == (byte) 0xff; i++) {
    }
    if (i >= block.length || block[i] != 0) {
      throw new ParseException("PKCS#1 padding is not terminated", i);
    }
    byte[] content = Arrays.copyOfRange(block, i + 1, block.length);
    if (!withDigestInfo) {
      return content;
    }
    byte[] prefix = digestInfoPrefix(algorithm);
    if (null == prefix || content.length < prefix.length
        || !Arrays.equals(Arrays.copyOf(content, prefix.length), prefix)) {
      throw new ParseException("No DigestInfo for " + algorithm, i + 1);
    }
    return Arrays.copyOfRange(content, prefix.length, content.length);
  }

  /** The DER DigestInfo prefix of the hash algorithm, null if unknown. */
  static byte[] digestInfoPrefix(String algorithm) {
    return DIGEST_INFO.get(algorithm);
  }

  /** The DigestInfo of the hash value (what PKCS#1 v1.5 signs): the digest's identifier and the value. */
  public static byte[] addOid(byte[] hash, Digest digest) throws IOException {
    return new DigestInfo(new AlgorithmIdentifier(digest.getAlgorithmOid().getOid(), DERNull.INSTANCE), hash)
        .getEncoded(ASN1Encoding.DER);
  }
}
