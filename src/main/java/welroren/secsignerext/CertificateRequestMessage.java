package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * The TLS CertificateRequest (type 13): RSA or ECDSA certificates with the signature schemes of
 * SIGNATURE_SCHEMES, from any authority. TLS 1.3 puts a request context in front.
 */
public class CertificateRequestMessage extends HandshakeMessageParser {

  private final boolean tls12;
  private final boolean tls13;
  private final byte[] context;

  /**
   * @param tls12 true to list the signature schemes, as TLS 1.2 does
   * @param context the TLS 1.3 certificate request context; null for an empty one
   */
  public CertificateRequestMessage(boolean tls12, boolean tls13, byte[] context) {
    this.tls12 = tls12;
    this.tls13 = tls13;
    this.context = null == context ? new byte[0] : context;
  }

  /** Reads a received CertificateRequest body; only the TLS 1.3 context is kept. */
  CertificateRequestMessage(ByteBuffer in, boolean tls13) {
    this.tls12 = false;
    this.tls13 = tls13;
    this.context = tls13 ? getVector(in, 1) : null;
  }

  public void writeTo(OutputStream os) throws IOException {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    if (tls13) {
      putVector(body, 1, context);
      ByteArrayOutputStream ext = new ByteArrayOutputStream();
      putExtension(ext, 13, vector(2, u16(SIGNATURE_SCHEMES)));
      putVector(body, 2, ext.toByteArray());
    }
    else {
      putVector(body, 1, new byte[] {1, 64}); // rsa_sign, ecdsa_sign
      if (tls12) {
        putVector(body, 2, u16(SIGNATURE_SCHEMES));
      }
      putVector(body, 2, new byte[0]);
    }
    writeMessage(os, 13, body.toByteArray());
  }

  /** The TLS 1.3 certificate request context; null below TLS 1.3. */
  public byte[] getContext() {
    return context;
  }
}
