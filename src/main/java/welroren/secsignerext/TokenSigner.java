package welroren.secsignerext;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;

/**
 * The RSA key and certificate that sign the OpenID Connect tokens (RS256, SHA256withRSA), from a
 * PKCS#12 key store.
 */
public class TokenSigner {

  private final PrivateKey key;
  private final X509Certificate certificate;

  private TokenSigner(PrivateKey key, X509Certificate certificate) {
    this.key = key;
    this.certificate = certificate;
  }

  /** The key and certificate under the alias (null: the first key) in the PKCS#12 file. */
  public static TokenSigner load(String file, String password, String alias) throws IOException, GeneralSecurityException {
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(file)) {
      store.load(in, password.toCharArray());
    }
    String name = alias != null ? alias : store.aliases().nextElement();
    PrivateKey key = (PrivateKey) store.getKey(name, password.toCharArray());
    if (key == null) {
      throw new GeneralSecurityException("The key store '" + file + "' has no key '" + name + "'.");
    }
    return new TokenSigner(key, (X509Certificate) store.getCertificate(name));
  }

  public X509Certificate getCertificate() {
    return certificate;
  }

  /** The RS256 signature of the data. */
  public byte[] sign(byte[] data) throws GeneralSecurityException {
    Signature signature = Signature.getInstance("SHA256withRSA");
    signature.initSign(key);
    signature.update(data);
    return signature.sign();
  }
}
