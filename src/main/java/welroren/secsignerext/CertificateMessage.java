package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The TLS Certificate message (type 11): a certificate chain, end entity first. TLS 1.3 puts a
 * request context in front and empty extensions after each certificate.
 */
public class CertificateMessage extends HandshakeMessageParser {

  private final CertificateHolder[] certificates;
  private final byte[] context;
  private final boolean tls13;

  /**
   * @param certificates the chain to send; null sends an empty one
   * @param context the TLS 1.3 certificate request context; null for an empty one
   */
  public CertificateMessage(CertificateHolder[] certificates, byte[] context, boolean tls13) {
    this.certificates = null == certificates ? new CertificateHolder[0] : certificates;
    this.context = null == context ? new byte[0] : context;
    this.tls13 = tls13;
  }

  /** Reads a received Certificate body. */
  CertificateMessage(ByteBuffer in, boolean tls13) throws TlsProtocolException {
    this.tls13 = tls13;
    this.context = tls13 ? getVector(in, 1) : null;
    ByteBuffer list = ByteBuffer.wrap(getVector(in, 3));
    List<CertificateHolder> chain = new ArrayList<>();
    while (list.hasRemaining()) {
      try {
        chain.add(new CertificateHolder(getVector(list, 3)));
      } catch (IOException e) {
        throw new TlsProtocolException("Unreadable certificate in TLS Certificate message: " + e);
      }
      if (tls13) {
        getVector(list, 2);
      }
    }
    this.certificates = chain.toArray(new CertificateHolder[0]);
  }

  public void writeTo(OutputStream os) throws IOException {
    ByteArrayOutputStream list = new ByteArrayOutputStream();
    for (CertificateHolder certificate : certificates) {
      try {
        putVector(list, 3, certificate.getX509Certificate().getEncoded());
      } catch (CertificateException e) {
        throw new IOException("Certificate cannot be encoded: " + e);
      }
      if (tls13) {
        putVector(list, 2, new byte[0]);
      }
    }
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    if (tls13) {
      putVector(body, 1, context);
    }
    putVector(body, 3, list.toByteArray());
    writeMessage(os, 11, body.toByteArray());
  }

  public CertificateHolder[] getCertificates() {
    return certificates;
  }
}
