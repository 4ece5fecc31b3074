package welroren.secsignerext;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;

/**
 * A {@link Digest} of the CMS code: a digest algorithm that knows its object identifier and that of
 * the signature made with it.
 */
public class CmsDigest implements Digest {

  static final Provider PROVIDER = new BouncyCastleProvider();

  private final MessageDigest digest;
  private final CryptoParams algorithmOid;
  private final String signatureName;

  /**
   * @param name the digest's name (e.g. "SHA-256") or object identifier
   * @param signatureName the name of the signature algorithm (e.g. "SHA256withECDSA"); null: none
   */
  public CmsDigest(String name, String signatureName) {
    try {
      digest = MessageDigest.getInstance(name, PROVIDER);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalArgumentException("Unknown digest algorithm " + name, e);
    }
    algorithmOid = CryptoParams.of(name.matches("[0-9.]+") ? new ASN1ObjectIdentifier(name)
        : new DefaultDigestAlgorithmIdentifierFinder().find(name).getAlgorithm());
    this.signatureName = signatureName;
  }

  public void reset() {
    digest.reset();
  }

  public void update(byte[] data) {
    digest.update(data);
  }

  @Override
  public void update(byte[] data, int offset, int length) {
    digest.update(data, offset, length);
  }

  /** The digest of the data given since the last reset; it resets. */
  public byte[] digest() {
    return digest.digest();
  }

  @Override
  public byte[] computeHash() {
    return digest();
  }

  public CryptoParams getAlgorithmOid() {
    return algorithmOid;
  }

  public CryptoParams getSignatureOid() {
    return CryptoParams.of(new DefaultSignatureAlgorithmIdentifierFinder().find(signatureName).getAlgorithm());
  }

  /** The id of the digest in a composite signature: its length in bytes. */
  public int getDigestId() {
    return digest.getDigestLength();
  }
}
