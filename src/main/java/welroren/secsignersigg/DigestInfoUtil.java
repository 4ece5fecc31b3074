package welroren.secsignersigg;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;

/**
 * Encodes hashes as PKCS#1 DigestInfo.
 */
public final class DigestInfoUtil {

  private DigestInfoUtil() {
  }

  /** The DER DigestInfo of the hash made with the algorithm (its JDK name). */
  public static byte[] encode(byte[] hash, String algorithm) {
    AlgorithmIdentifier id = new DefaultDigestAlgorithmIdentifierFinder().find(algorithm);
    try {
      return new DigestInfo(id, hash).getEncoded();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
