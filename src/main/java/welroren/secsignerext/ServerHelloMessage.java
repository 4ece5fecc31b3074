package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The TLS ServerHello (type 2), or the TLS 1.3 HelloRetryRequest that has its form, as this server
 * writes it or as a client reads it.
 */
public class ServerHelloMessage extends HandshakeMessageParser {

  /** The server random that marks a HelloRetryRequest (RFC 8446 4.1.3). */
  public static final byte[] HELLO_RETRY_REQUEST_RANDOM = HexUtil.decode(
    "cf21ad74e59a6111be1d8c021e65b891c2a211167abb8c5e079e09e2c8a8339c");

  private boolean tls13;
  private final byte[] random;
  private final byte[] sessionId;
  private final int cipherSuite;
  private final int version;
  private EcPoint ecdhP256KeyShare;
  private EcPoint ecdhP384KeyShare;
  private byte[] xdhKeyShare;
  private int namedGroup;
  private String alpn;
  private byte[] extensionResponse;
  private byte[] renegotiationInfo;
  private Integer selectedPskIdentity;

  /**
   * A ServerHello to send. TLS 1.3 sends the key share of the named group, which carries no key
   * in a HelloRetryRequest, and the selected PSK identity if any; older versions send the
   * renegotiation info, the ALPN protocol and the extension response (raw extensions) if given.
   */
  public ServerHelloMessage(boolean tls13, byte[] random, byte[] sessionId, int cipherSuite,
      int version, EcPoint ecdhP256, EcPoint ecdhP384, byte[] xdhPublicKey, int namedGroup,
      String alpn, byte[] extensionResponse, byte[] renegotiationInfo, Integer selectedPskIdentity) {
    this.tls13 = tls13;
    this.random = random;
    this.sessionId = sessionId;
    this.cipherSuite = cipherSuite;
    this.version = version;
    this.ecdhP256KeyShare = ecdhP256;
    this.ecdhP384KeyShare = ecdhP384;
    this.xdhKeyShare = xdhPublicKey;
    this.namedGroup = namedGroup;
    this.alpn = alpn;
    this.extensionResponse = extensionResponse;
    this.renegotiationInfo = renegotiationInfo;
    this.selectedPskIdentity = selectedPskIdentity;
  }

  /** Reads a received ServerHello body. */
  ServerHelloMessage(ByteBuffer in) {
    in.get();
    version = in.get() & 0xff;
    random = new byte[32];
    in.get(random);
    sessionId = getVector(in, 1);
    cipherSuite = getInt(in, 2);
    in.get();
    ByteBuffer extensions = ByteBuffer.wrap(in.hasRemaining() ? getVector(in, 2) : new byte[0]);
    while (extensions.hasRemaining()) {
      int type = getInt(extensions, 2);
      ByteBuffer e = ByteBuffer.wrap(getVector(extensions, 2));
      if (type == 43) { // supported_versions
        tls13 = getInt(e, 2) == 0x0304;
      }
      else if (type == 51 && e.remaining() > 2) { // key_share with a key
        namedGroup = getInt(e, 2);
        byte[] key = getVector(e, 2);
        if (namedGroup == 23) {
          ecdhP256KeyShare = EcCurve.P256.decodePoint(key);
        }
        else if (namedGroup == 24) {
          ecdhP384KeyShare = EcCurve.P384.decodePoint(key);
        }
        else if (namedGroup == 29 || namedGroup == 30) {
          xdhKeyShare = key;
        }
      }
      else if (type == 65281) { // renegotiation_info
        renegotiationInfo = getVector(e, 1);
      }
    }
  }

  public void writeTo(OutputStream os) throws IOException {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    putInt(body, 1, 3);
    putInt(body, 1, tls13 ? 3 : version);
    body.writeBytes(random);
    putVector(body, 1, sessionId);
    putInt(body, 2, cipherSuite);
    body.write(0);
    ByteArrayOutputStream ext = new ByteArrayOutputStream();
    if (tls13) {
      putExtension(ext, 43, u16(0x0304));
      ByteArrayOutputStream share = new ByteArrayOutputStream();
      putInt(share, 2, namedGroup);
      byte[] key = null != xdhKeyShare ? xdhKeyShare
        : null != ecdhP256KeyShare ? ecdhP256KeyShare.getEncoded()
        : null != ecdhP384KeyShare ? ecdhP384KeyShare.getEncoded() : null;
      if (null != key) {
        putVector(share, 2, key);
      }
      putExtension(ext, 51, share.toByteArray());
      if (null != selectedPskIdentity) {
        putExtension(ext, 41, u16(selectedPskIdentity));
      }
    }
    else {
      if (null != renegotiationInfo) {
        putExtension(ext, 65281, vector(1, renegotiationInfo));
      }
      if (null != alpn) {
        putAlpn(ext, alpn);
      }
      if (null != extensionResponse) {
        ext.writeBytes(extensionResponse);
      }
    }
    putVector(body, 2, ext.toByteArray());
    writeMessage(os, 2, body.toByteArray());
  }

  public boolean isHelloRetryRequest() {
    return Arrays.equals(random, HELLO_RETRY_REQUEST_RANDOM);
  }

  /** The legacy version's minor byte, 3 for TLS 1.2 and TLS 1.3. */
  public int getVersion() {
    return version;
  }

  /** True if the supported_versions extension selects TLS 1.3. */
  public boolean isTls13() {
    return tls13;
  }

  public byte[] getRandom() {
    return random;
  }

  public byte[] getSessionId() {
    return sessionId;
  }

  public int getCipherSuite() {
    return cipherSuite;
  }

  /** The renegotiated_connection of the renegotiation_info extension, null without it. */
  public byte[] getRenegotiationInfo() {
    return renegotiationInfo;
  }

  public EcPoint getEcdhP256KeyShare() {
    return ecdhP256KeyShare;
  }

  public EcPoint getEcdhP384KeyShare() {
    return ecdhP384KeyShare;
  }

  /** The X25519 or X448 key share, little-endian. */
  public byte[] getXdhKeyShare() {
    return xdhKeyShare;
  }
}
