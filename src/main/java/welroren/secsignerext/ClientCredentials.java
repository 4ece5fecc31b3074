package welroren.secsignerext;

import java.security.KeyStore;

/**
 * The key store with the key and certificate for TLS client authentication, and its password.
 */
public class ClientCredentials {

  private final KeyStore keyStore;
  private final String keyStorePassword;

  public ClientCredentials(KeyStore keyStore, String keyStorePassword) {
    this.keyStore = keyStore;
    this.keyStorePassword = keyStorePassword;
  }

  public KeyStore getKeyStore() {
    return keyStore;
  }

  public String getKeyStorePassword() {
    return keyStorePassword;
  }
}
