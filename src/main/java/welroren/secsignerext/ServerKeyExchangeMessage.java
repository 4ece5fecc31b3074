package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * The TLS ServerKeyExchange (type 12) of an ECDHE key exchange: the server's ephemeral public key
 * on a named curve, signed together with both hello randoms.
 */
public class ServerKeyExchangeMessage extends HandshakeMessageParser {

  private final EcPoint ecdhP256Point;
  private final EcPoint ecdhP384Point;
  private final byte[] xdhPublicKey;
  private final boolean tls12;
  private final int signatureAlgorithm;
  /** curve_type, named curve and public key: the part that is signed after the randoms. */
  private final byte[] params;
  private byte[] signature;

  /**
   * @param namedGroup 23 for secp256r1, 24 for secp384r1
   * @param tls12 true to name the signature algorithm, as TLS 1.2 does
   * @param signatureAlgorithm the signature scheme, e.g. 1025 rsa_pkcs1_sha256
   */
  public ServerKeyExchangeMessage(EcPoint ecdhP256, EcPoint ecdhP384, int namedGroup, boolean tls12,
      int signatureAlgorithm) {
    this.ecdhP256Point = ecdhP256;
    this.ecdhP384Point = ecdhP384;
    this.xdhPublicKey = null;
    this.tls12 = tls12;
    this.signatureAlgorithm = signatureAlgorithm;
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    os.write(3); // named_curve
    putInt(os, 2, namedGroup);
    putVector(os, 1, (null != ecdhP256 ? ecdhP256 : ecdhP384).getEncoded());
    this.params = os.toByteArray();
  }

  /** Reads a received ServerKeyExchange body. */
  ServerKeyExchangeMessage(ByteBuffer in, boolean tls12) throws TlsProtocolException {
    int start = in.position();
    if (in.get() != 3) {
      throw new TlsProtocolException("ServerKeyExchange without a named curve");
    }
    int namedGroup = getInt(in, 2);
    byte[] key = getVector(in, 1);
    this.params = new byte[in.position() - start];
    in.duplicate().position(start).get(params);
    this.ecdhP256Point = namedGroup == 23 ? EcCurve.P256.decodePoint(key) : null;
    this.ecdhP384Point = namedGroup == 24 ? EcCurve.P384.decodePoint(key) : null;
    this.xdhPublicKey = namedGroup == 29 || namedGroup == 30 ? key : null;
    this.tls12 = tls12;
    this.signatureAlgorithm = tls12 ? getInt(in, 2) : 0;
    this.signature = getVector(in, 2);
  }

  /**
   * The hash of client random, server random and the key parameters that the signature covers:
   * with the hash of the signature algorithm in TLS 1.2, else MD5 and SHA-1 side by side.
   */
  public byte[] getSignedData(byte[] clientRandom, byte[] serverRandom) throws TlsHandshakeException {
    if (tls12) {
      Digest digest = getDigest();
      digest.update(clientRandom);
      digest.update(serverRandom);
      digest.update(params);
      return digest.digest();
    }
    Digest md5 = new Md5Digest();
    Digest sha1 = new Sha1Hash();
    for (Digest digest : new Digest[] {md5, sha1}) {
      digest.update(clientRandom);
      digest.update(serverRandom);
      digest.update(params);
    }
    return TlsCipherSuite.concat(md5.digest(), sha1.digest());
  }

  /** A new digest of the signature algorithm's hash. */
  public Digest getDigest() throws TlsHandshakeException {
    switch (signatureAlgorithm) {
      case 513:
      case 515:
        return new Sha1Hash();
      case 1025:
      case 1027:
      case 2052:
      case 2057:
        return new Sha256Digest();
      case 1281:
      case 1283:
      case 2053:
      case 2058:
        return new Sha384Digest();
      case 1537:
      case 1539:
      case 2054:
      case 2059:
        return new Sha512Digest();
      default:
        throw new TlsHandshakeException("Unsupported ServerKeyExchange signature algorithm "
          + Integer.toHexString(signatureAlgorithm));
    }
  }

  /** True for the RSASSA-PSS signature schemes. */
  public boolean isPss() {
    return signatureAlgorithm >> 8 == 8;
  }

  public int getSignatureAlgorithm() {
    return signatureAlgorithm;
  }

  public byte[] getSignature() {
    return signature;
  }

  public EcPoint getEcdhP256Point() {
    return ecdhP256Point;
  }

  public EcPoint getEcdhP384Point() {
    return ecdhP384Point;
  }

  /** The X25519 or X448 public key, little-endian. */
  public byte[] getXdhPublicKey() {
    return xdhPublicKey;
  }

  /** Writes the message with the given signature. */
  public void writeTo(OutputStream os, byte[] signature) throws IOException {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    body.writeBytes(params);
    if (tls12) {
      putInt(body, 2, signatureAlgorithm);
    }
    putVector(body, 2, signature);
    writeMessage(os, 12, body.toByteArray());
  }
}
