package welroren.secsignerext;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAKey;

import javax.crypto.Cipher;

/**
 * A private key with its certificate chain (end entity first), which signs hash values for TLS
 * authentication.
 */
public class CredentialSet {

  private final PrivateKey privateKey;
  private final CertificateHolder[] certificates;
  private final RandomSource random = new RandomSource();

  public CredentialSet(PrivateKey privateKey, CertificateHolder... certificates) {
    this.privateKey = privateKey;
    this.certificates = certificates;
  }

  public CertificateHolder[] getCertificates() {
    return certificates;
  }

  /** True for an EC key, false for RSA. */
  public boolean isEcc() {
    return privateKey instanceof ECPrivateKey;
  }

  protected PrivateKey getPrivateKey() {
    return privateKey;
  }

  /**
   * Signs a hash value: ECDSA for an EC key; for RSA, PKCS#1 v1.5 (over a DigestInfo when the
   * digest is given, else over the bare hash) or PSS with a salt as long as the hash.
   * @param hash the hash value to sign
   * @param digest the hash function that made it, null for the TLS 1.0/1.1 MD5 and SHA-1 pair
   * @param pss true for RSASSA-PSS
   */
  public byte[] sign(byte[] hash, Digest digest, boolean pss) throws TlsHandshakeException {
    try {
      if (pss) {
        Cipher rsa = Cipher.getInstance("RSA/ECB/NoPadding");
        rsa.init(Cipher.ENCRYPT_MODE, privateKey);
        return rsa.doFinal(encodePss(hash, digest.getAlgorithmId(),
          ((RSAKey) privateKey).getModulus().bitLength() - 1));
      }
      Signature signer = Signature.getInstance(isEcc() ? "NONEwithECDSA" : "NONEwithRSA");
      signer.initSign(privateKey);
      if (!isEcc() && null != digest) {
        signer.update(RsaPkcs1Verifier.digestInfoPrefix(digest.getAlgorithmId()));
      }
      signer.update(hash);
      return signer.sign();
    } catch (GeneralSecurityException e) {
      throw new TlsHandshakeException("Signing failed: " + e.getMessage());
    }
  }

  /** EMSA-PSS encoding (RFC 8017 9.1.1) of a hash value into emBits bits. */
  private byte[] encodePss(byte[] hash, String algorithm, int emBits) {
    int emLen = (emBits + 7) / 8;
    int hLen = hash.length;
    byte[] salt = new byte[hLen];
    random.nextBytes(salt);
    byte[] h = RsaPssVerifier.saltedHash(algorithm, hash, salt);
    byte[] db = new byte[emLen - hLen - 1];
    db[db.length - hLen - 1] = 1;
    System.arraycopy(salt, 0, db, db.length - hLen, hLen);
    byte[] mask = RsaPssVerifier.mgf1(algorithm, h, db.length);
    for (int i = 0; i < db.length; i++) {
      db[i] ^= mask[i];
    }
    db[0] &= 0xff >>> (8 * emLen - emBits);
    byte[] em = new byte[emLen];
    System.arraycopy(db, 0, em, 0, db.length);
    System.arraycopy(h, 0, em, db.length, hLen);
    em[emLen - 1] = (byte) 0xbc;
    return ArrayUtils.toFixedLength(em, (((RSAKey) privateKey).getModulus().bitLength() + 7) / 8);
  }
}
