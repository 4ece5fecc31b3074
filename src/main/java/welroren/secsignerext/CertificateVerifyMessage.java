package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * The TLS CertificateVerify (type 15): a signature over the handshake so far, from TLS 1.2 on
 * with the signature scheme in front.
 */
public class CertificateVerifyMessage extends HandshakeMessageParser {

  private final byte[] signature;
  private final boolean tls12;
  private final int algorithm;

  public CertificateVerifyMessage(byte[] signature, boolean tls12, int algorithm) {
    this.signature = signature;
    this.tls12 = tls12;
    this.algorithm = algorithm;
  }

  /** Reads a received CertificateVerify body. */
  CertificateVerifyMessage(ByteBuffer in, boolean tls12) {
    this.tls12 = tls12;
    this.algorithm = tls12 ? getInt(in, 2) : 0;
    this.signature = getVector(in, 2);
  }

  public void writeTo(OutputStream os) throws IOException {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    if (tls12) {
      putInt(body, 2, algorithm);
    }
    putVector(body, 2, signature);
    writeMessage(os, 15, body.toByteArray());
  }

  /** The signature scheme; 0 below TLS 1.2. */
  public int getAlgorithm() {
    return algorithm;
  }

  public byte[] getSignature() {
    return signature;
  }
}
