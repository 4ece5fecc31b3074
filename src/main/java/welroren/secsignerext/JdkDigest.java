/*
 * Wraps a MessageDigest as a Digest. The constructor looks up the algorithm in the JDK's providers
 * first, then in a new Bouncy Castle provider, and keeps the signature name given with it. Hashing
 * calls go straight to the MessageDigest. The object-identifier methods resolve names through
 * Bouncy Castle's finders. Copy clones both this object and its digest, so the copy's state is its
 * own.
 */
package welroren.secsignerext;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;

/**
 * A Digest over a JDK MessageDigest (Bouncy Castle's for algorithms the JDK lacks), which knows its
 * object identifier and that of the signature made with it.
 */
public class JdkDigest implements Digest, Cloneable {

  private MessageDigest digest;
  private final String signatureName;

  protected JdkDigest(String algorithm) {
    this(algorithm, null);
  }

  /**
   * @param name the digest's name (e.g. "SHA-256") or object identifier
   * @param signatureName the name of the signature algorithm (e.g. "SHA256withECDSA"); null: none
   */
  public JdkDigest(String name, String signatureName) {
    try {
      digest = MessageDigest.getInstance(name);
    } catch (NoSuchAlgorithmException e) {
      // Bouncy Castle is asked only when the installed providers lack the name. A name that
      // neither knows ends in IllegalArgumentException.
      try {
        digest = MessageDigest.getInstance(name, new BouncyCastleProvider());
      } catch (NoSuchAlgorithmException e2) {
        throw new IllegalArgumentException("Unknown digest algorithm " + name, e2);
      }
    }
    this.signatureName = signatureName;
  }

  @Override
  public CryptoParams getAlgorithmOid() {
    String name = digest.getAlgorithm();
    // A name made only of digits and dots, such as "1.2.3", is taken as an object identifier. Any
    // other name goes through the digest finder.
    return CryptoParams.of(name.matches("[0-9.]+") ? new ASN1ObjectIdentifier(name)
        : new DefaultDigestAlgorithmIdentifierFinder().find(name).getAlgorithm());
  }

  @Override
  public CryptoParams getSignatureOid() {
    if (signatureName == null) {
      throw new IllegalStateException("No signature algorithm is known for the digest " + digest.getAlgorithm());
    }
    return CryptoParams.of(new DefaultSignatureAlgorithmIdentifierFinder().find(signatureName).getAlgorithm());
  }

  @Override
  public int getDigestId() {
    // The id is the digest length in bytes, for example 32 for a SHA-256 digest.
    return digest.getDigestLength();
  }

  @Override
  public void update(byte[] data) {
    digest.update(data);
  }

  @Override
  public void update(byte[] data, int offset, int length) {
    digest.update(data, offset, length);
  }

  @Override
  public byte[] digest() {
    return digest.digest();
  }

  @Override
  public byte[] computeHash() {
    return digest();
  }

  @Override
  public void reset() {
    digest.reset();
  }

  @Override
  public Digest copy() {
    try {
      JdkDigest copy = (JdkDigest) super.clone();
      // super.clone copies only the reference, so the MessageDigest is cloned too and updates to
      // the copy leave this digest unchanged. A digest that cannot be cloned throws
      // CloneNotSupportedException, which becomes IllegalStateException.
      copy.digest = (MessageDigest) digest.clone();
      return copy;
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public int getDigestLength() {
    return digest.getDigestLength();
  }

  @Override
  public String getAlgorithmId() {
    return digest.getAlgorithm();
  }
}
