package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

/**
 * The TLS ClientKeyExchange (type 16): the client's ephemeral ECDHE or XDH public key, or for the
 * RSA key exchange the premaster secret encrypted with the server certificate's key.
 */
public class ClientKeyExchangeMessage extends HandshakeMessageParser {

  private final EcPoint ecPoint;
  private final byte[] xdhPublicKey;
  private final byte[] preMasterSecret;
  private final byte[] encryptedPreMasterSecret;

  /**
   * An ECDHE or XDH key exchange with one of the keys.
   * @param x25519 the X25519 public key, little-endian
   * @param x448 the X448 public key, little-endian
   */
  public ClientKeyExchangeMessage(EcPoint ecPoint, byte[] x25519, byte[] x448) {
    this.ecPoint = ecPoint;
    this.xdhPublicKey = null != x25519 ? x25519 : x448;
    this.preMasterSecret = null;
    this.encryptedPreMasterSecret = null;
  }

  /**
   * An RSA key exchange: the premaster secret is the version (3, version) and the 46 random bytes.
   */
  public ClientKeyExchangeMessage(byte[] random, CertificateHolder serverCertificate, int version)
    throws TlsHandshakeException {
    this.ecPoint = null;
    this.xdhPublicKey = null;
    this.preMasterSecret = new byte[48];
    preMasterSecret[0] = 3;
    preMasterSecret[1] = (byte) version;
    System.arraycopy(random, 0, preMasterSecret, 2, 46);
    try {
      Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      rsa.init(Cipher.ENCRYPT_MODE, serverCertificate.getX509Certificate().getPublicKey());
      this.encryptedPreMasterSecret = rsa.doFinal(preMasterSecret);
    } catch (GeneralSecurityException e) {
      throw new TlsHandshakeException("Could not encrypt the premaster secret: " + e.getMessage());
    }
  }

  /** Reads a received ClientKeyExchange body: a point on the curve, or without one RSA. */
  ClientKeyExchangeMessage(ByteBuffer in, EcCurve curve) {
    this.ecPoint = null != curve ? curve.decodePoint(getVector(in, 1)) : null;
    this.xdhPublicKey = null;
    this.preMasterSecret = null;
    this.encryptedPreMasterSecret = null == curve ? getVector(in, 2) : null;
  }

  public void writeTo(OutputStream os) throws IOException {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    if (null != encryptedPreMasterSecret) {
      putVector(body, 2, encryptedPreMasterSecret);
    }
    else {
      putVector(body, 1, null != ecPoint ? ecPoint.getEncoded() : xdhPublicKey);
    }
    writeMessage(os, 16, body.toByteArray());
  }

  /** The premaster secret of an RSA key exchange that this client made. */
  public byte[] getPreMasterSecret() {
    return preMasterSecret;
  }

  public byte[] getEncryptedPreMasterSecret() {
    return encryptedPreMasterSecret;
  }

  public EcPoint getEcPoint() {
    return ecPoint;
  }
}
