package welroren.secsignerext;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;

import javax.crypto.Cipher;

/**
 * The credentials of a TLS server, which also decrypt the RSA-encrypted premaster secret of the
 * RSA key exchange.
 */
public class ServerCredentials extends CredentialSet {

  public ServerCredentials(PrivateKey privateKey, CertificateHolder... certificates) {
    super(privateKey, certificates);
  }

  /** The PKCS#1 v1.5 decryption of the data with the private key. */
  public byte[] decrypt(byte[] encrypted) throws GeneralSecurityException {
    Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    rsa.init(Cipher.DECRYPT_MODE, getPrivateKey());
    return rsa.doFinal(encrypted);
  }
}
