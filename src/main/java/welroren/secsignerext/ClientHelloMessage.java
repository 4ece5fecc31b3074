/*
 * Builds and parses the TLS ClientHello: the first constructor fills the fields of a hello to send
 * and writeTo encodes them, while the second reads a received body into the same fields, which the
 * getters and supports checks then answer from. Received extensions replace the empty defaults
 * only when present, so a hello without supported_versions never reports TLS 1.3. For a
 * pre_shared_key hello it records where the binders start, since TLS 1.3 binders are computed over
 * the message up to that point.
 */
package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The TLS ClientHello (type 1), as this client writes it or as a server reads it.
 */
public class ClientHelloMessage extends HandshakeMessageParser {

  /** The groups this client offers: x25519, secp256r1, secp384r1 (and x448 with an x448 key share). */
  private static final int[] NAMED_GROUPS = {29, 23, 24};

  private final int version;
  private final byte[] random;
  private final byte[] sessionId;
  private final int[] cipherSuites;
  private String serverName;
  /**
   * Empty defaults make the supports checks answer false when the matching extension is absent.
   */
  private int[] namedGroups = new int[0];
  private int[] signatureSchemes = new int[0];
  private int[] supportedVersions = new int[0];
  private EcPoint ecdhP256KeyShare;
  private EcPoint ecdhP384KeyShare;
  private byte[] x25519KeyShare;
  private byte[] x448KeyShare;
  private byte[] extensionData;
  private byte[] renegotiationInfo;
  private final List<PskIdentity> pskIdentities = new ArrayList<>();
  private int pskBindersOffset;

  /**
   * A ClientHello to send.
   * @param version the highest version below TLS 1.3 (minor byte: 1 TLS 1.0 .. 3 TLS 1.2)
   * @param tls13 true to offer TLS 1.3 too, with the given key shares
   * @param serverName the host name to send (SNI), or null
   */
  public ClientHelloMessage(int version, boolean tls13, byte[] random, byte[] sessionId,
      int[] cipherSuites, EcPoint ecdhP256, EcPoint ecdhP384, byte[] x25519, byte[] x448,
      String serverName) {
    this.version = version;
    this.random = random;
    this.sessionId = sessionId;
    this.cipherSuites = cipherSuites;
    this.ecdhP256KeyShare = ecdhP256;
    this.ecdhP384KeyShare = ecdhP384;
    this.x25519KeyShare = x25519;
    this.x448KeyShare = x448;
    this.serverName = serverName;
    // With TLS 1.3 and an x448 share, x448 (30) is offered right after x25519; otherwise the three
    // default groups.
    this.namedGroups = (tls13 && null != x448) ? new int[] {29, 30, 23, 24} : NAMED_GROUPS;
    this.signatureSchemes = SIGNATURE_SCHEMES;
    if (tls13) {
      // Versions are listed from TLS 1.3 downwards, e.g. version 3 gives 0x0304, 0x0303, 0x0302,
      // 0x0301.
      supportedVersions = new int[version + 1];
      supportedVersions[0] = 0x0304;
      for (int i = 1; i <= version; i++) {
        supportedVersions[i] = 0x0300 + version + 1 - i;
      }
    }
  }

  /** Reads a received ClientHello body. */
  ClientHelloMessage(ByteBuffer in) {
    // Skips the major version byte; version keeps only the minor byte.
    in.get();
    version = in.get() & 0xff;
    random = new byte[32];
    in.get(random);
    sessionId = getVector(in, 1);
    cipherSuites = getU16s(getVector(in, 2));
    // Skips the compression methods.
    getVector(in, 1);
    // A hello without an extensions block stops here, leaving extensionData null and all lists
    // empty.
    if (!in.hasRemaining()) {
      return;
    }
    // end is the absolute position just after the extensions block.
    int end = getInt(in, 2) + in.position();
    extensionData = new byte[end - in.position()];
    // The slice copies the block without moving in, so the loop below still starts at the first
    // extension.
    in.slice().get(extensionData);
    while (in.position() < end) {
      int type = getInt(in, 2);
      byte[] data = getVector(in, 2);
      // dataOffset is where this extension's data starts in the body.
      int dataOffset = in.position() - data.length;
      ByteBuffer e = ByteBuffer.wrap(data);
      switch (type) {
        case 0: // server_name
          ByteBuffer names = ByteBuffer.wrap(getVector(e, 2));
          while (names.hasRemaining()) {
            // Only host_name entries (type 0) are kept; a later one overwrites an earlier one.
            int nameType = names.get();
            byte[] name = getVector(names, 2);
            if (nameType == 0) {
              serverName = new String(name, StandardCharsets.US_ASCII);
            }
          }
          break;
        case 10: // supported_groups
          namedGroups = getU16s(getVector(e, 2));
          break;
        case 13: // signature_algorithms
          signatureSchemes = getU16s(getVector(e, 2));
          break;
        case 43: // supported_versions
          supportedVersions = getU16s(getVector(e, 1));
          break;
        case 51: // key_share
          ByteBuffer shares = ByteBuffer.wrap(getVector(e, 2));
          while (shares.hasRemaining()) {
            int group = getInt(shares, 2);
            byte[] key = getVector(shares, 2);
            // Shares of groups not listed here are read and dropped.
            if (group == 29) {
              x25519KeyShare = key;
            }
            else if (group == 30) {
              x448KeyShare = key;
            }
            else if (group == 23) {
              ecdhP256KeyShare = EcCurve.P256.decodePoint(key);
            }
            else if (group == 24) {
              ecdhP384KeyShare = EcCurve.P384.decodePoint(key);
            }
          }
          break;
        case 41: // pre_shared_key, the last extension
          ByteBuffer identities = ByteBuffer.wrap(getVector(e, 2));
          // The binders follow the identities; the offset counts the 4 byte message header.
          pskBindersOffset = 4 + dataOffset + e.position();
          ByteBuffer binders = ByteBuffer.wrap(getVector(e, 2));
          // Each identity is paired with the binder at the same position; the ticket age is read
          // only to step over it.
          while (identities.hasRemaining()) {
            byte[] identity = getVector(identities, 2);
            getInt(identities, 4); // obfuscated_ticket_age
            pskIdentities.add(new PskIdentity(identity, getVector(binders, 1)));
          }
          break;
        // 65281 is 0xff01.
        case 65281: // renegotiation_info
          renegotiationInfo = getVector(e, 1);
          break;
        default:
          break;
      }
    }
  }

  public void writeTo(OutputStream os) throws IOException {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    // Legacy major version 3, then the minor version byte.
    putInt(body, 1, 3);
    putInt(body, 1, version);
    body.writeBytes(random);
    putVector(body, 1, sessionId);
    putVector(body, 2, u16(cipherSuites));
    // One compression method, the null method 0.
    putVector(body, 1, new byte[1]);
    ByteArrayOutputStream ext = new ByteArrayOutputStream();
    if (null != serverName) {
      ByteArrayOutputStream name = new ByteArrayOutputStream();
      name.write(0);
      putVector(name, 2, serverName.getBytes(StandardCharsets.US_ASCII));
      putExtension(ext, 0, vector(2, name.toByteArray()));
    }
    putExtension(ext, 10, vector(2, u16(namedGroups)));
    putExtension(ext, 11, vector(1, new byte[1])); // ec_point_formats: uncompressed
    putExtension(ext, 13, vector(2, u16(signatureSchemes)));
    // Only a hello offering TLS 1.3 has supported versions, so only it carries supported_versions
    // and key_share; shares go in the fixed order x25519, x448, P-256, P-384, whatever the order
    // of namedGroups.
    if (supportedVersions.length > 0) {
      putExtension(ext, 43, vector(1, u16(supportedVersions)));
      ByteArrayOutputStream shares = new ByteArrayOutputStream();
      if (null != x25519KeyShare) {
        putInt(shares, 2, 29);
        putVector(shares, 2, x25519KeyShare);
      }
      if (null != x448KeyShare) {
        putInt(shares, 2, 30);
        putVector(shares, 2, x448KeyShare);
      }
      if (null != ecdhP256KeyShare) {
        putInt(shares, 2, 23);
        putVector(shares, 2, ecdhP256KeyShare.getEncoded());
      }
      if (null != ecdhP384KeyShare) {
        putInt(shares, 2, 24);
        putVector(shares, 2, ecdhP384KeyShare.getEncoded());
      }
      putExtension(ext, 51, vector(2, shares.toByteArray()));
    }
    // All extensions go out as one block with a 2-byte length.
    putVector(body, 2, ext.toByteArray());
    writeMessage(os, 1, body.toByteArray());
  }

  /** The name of a named group, e.g. "secp256r1" for 23. */
  public static String getNamedGroupName(int group) {
    switch (group) {
      case 23:
        return "secp256r1";
      case 24:
        return "secp384r1";
      case 29:
        return "x25519";
      case 30:
        return "x448";
      default:
        // Unknown groups are named by number, e.g. "group 25".
        return "group " + group;
    }
  }

  /** The legacy version's minor byte, 3 for TLS 1.2 and TLS 1.3. */
  public int getVersion() {
    return version;
  }

  public byte[] getRandom() {
    return random;
  }

  public byte[] getSessionId() {
    return sessionId;
  }

  public int[] getCipherSuites() {
    return cipherSuites;
  }

  public String getServerName() {
    return serverName;
  }

  /** The raw extensions block, null if there is none. */
  public byte[] getExtensionData() {
    return extensionData;
  }

  /** The renegotiated_connection of the renegotiation_info extension, null without it. */
  public byte[] getRenegotiationInfo() {
    return renegotiationInfo;
  }

  public List<PskIdentity> getPskIdentities() {
    return pskIdentities;
  }

  /** The offset of the PSK binders in the message with its header, 0 without PSK. */
  public int getPskBindersOffset() {
    return pskBindersOffset;
  }

  public EcPoint getEcdhP256KeyShare() {
    return ecdhP256KeyShare;
  }

  public EcPoint getEcdhP384KeyShare() {
    return ecdhP384KeyShare;
  }

  public byte[] getX25519KeyShare() {
    return x25519KeyShare;
  }

  public byte[] getX448KeyShare() {
    return x448KeyShare;
  }

  public boolean supportsTls13() {
    // For a hello to send, these checks report what the hello offers; for a received one, what the
    // peer listed.
    return contains(supportedVersions, 0x0304);
  }

  public boolean supportsX25519() {
    return contains(namedGroups, 29);
  }

  public boolean supportsX448() {
    return contains(namedGroups, 30);
  }

  public boolean supportsSecp256r1() {
    return contains(namedGroups, 23);
  }

  public boolean supportsSecp384r1() {
    return contains(namedGroups, 24);
  }

  /** True if the client accepts rsa_pkcs1_sha256 signatures. */
  public boolean supportsRsaSha256() {
    // 1025 is 0x0401, the code of rsa_pkcs1_sha256.
    return contains(signatureSchemes, 1025);
  }
}
