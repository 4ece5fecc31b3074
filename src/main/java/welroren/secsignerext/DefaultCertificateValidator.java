package welroren.secsignerext;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Accepts a server certificate chain that the JDK's PKIX trust check accepts against the JDK's
 * trusted certificates (the default trust store).
 */
public class DefaultCertificateValidator implements CertificateValidator {

  @Override
  public void validate(CertificateHolder[] chain, String serverName) throws IOException {
    X509Certificate[] certificates = new X509Certificate[chain.length];
    for (int i = 0; i < chain.length; i++) {
      certificates[i] = chain[i].getX509Certificate();
    }
    try {
      TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      factory.init((KeyStore) null);
      for (TrustManager manager : factory.getTrustManagers()) {
        if (manager instanceof X509TrustManager) {
          // "UNKNOWN" is the authentication type the JDK itself passes for TLS 1.3.
          ((X509TrustManager) manager).checkServerTrusted(certificates, "UNKNOWN");
          return;
        }
      }
      throw new IOException("No X.509 trust manager to check the certificate of " + serverName + ".");
    } catch (GeneralSecurityException e) {
      throw new IOException("The certificate of " + serverName + " is not trusted: " + e.getMessage(), e);
    }
  }
}
