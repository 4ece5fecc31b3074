package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * The base of the TLS handshake messages: reads a received message into its class, and holds
 * the encoding helpers that the messages write with.
 */
public abstract class HandshakeMessageParser {

  /**
   * The signature schemes that hellos and certificate requests offer, by preference:
   * rsa_pss_rsae_sha256/384/512, rsa_pkcs1_sha256/384/512, ecdsa_secp256r1_sha256,
   * ecdsa_secp384r1_sha384, rsa_pkcs1_sha1, ecdsa_sha1.
   */
  static final int[] SIGNATURE_SCHEMES = {
    2052, 2053, 2054, 1025, 1281, 1537, 1027, 1283, 513, 515
  };

  /**
   * Reads a received handshake message.
   * @param type the message type
   * @param body the message without its 4 byte header
   * @param tls12 true from TLS 1.2 on, where signatures name their algorithm
   * @param tls13 true for TLS 1.3
   * @param curve the curve of a ClientKeyExchange point; null for an RSA key exchange
   */
  public static HandshakeMessageParser parse(int type, byte[] body, boolean tls12, boolean tls13,
      EcCurve curve) throws TlsHandshakeException, TlsProtocolException {
    ByteBuffer in = ByteBuffer.wrap(body);
    try {
      switch (type) {
        case 1:
          return new ClientHelloMessage(in);
        case 2:
          return new ServerHelloMessage(in);
        case 4:
          return new NewSessionTicketMessage(in);
        case 8:
          return new EncryptedExtensionsMessage(null, null);
        case 11:
          return new CertificateMessage(in, tls13);
        case 12:
          return new ServerKeyExchangeMessage(in, tls12);
        case 13:
          return new CertificateRequestMessage(in, tls13);
        case 14:
          return new ServerHelloDoneMessage();
        case 15:
          return new CertificateVerifyMessage(in, tls12);
        case 16:
          return new ClientKeyExchangeMessage(in, curve);
        case 20:
          return new FinishedMessage(body);
        default:
          throw new TlsProtocolException("Unknown TLS handshake message type " + type);
      }
    } catch (BufferUnderflowException | IllegalArgumentException e) {
      throw new TlsProtocolException("Malformed TLS handshake message of type " + type + ": " + e);
    }
  }

  /** Writes a message: type, 3 byte length, body. */
  static void writeMessage(OutputStream os, int type, byte[] body) throws IOException {
    os.write(type);
    os.write(body.length >> 16);
    os.write(body.length >> 8);
    os.write(body.length);
    os.write(body);
  }

  /** Writes a big-endian number of n bytes. */
  static void putInt(ByteArrayOutputStream os, int n, long value) {
    for (int i = n - 1; i >= 0; i--) {
      os.write((int) (value >> (8 * i)));
    }
  }

  /** Writes data after its length in n bytes. */
  static void putVector(ByteArrayOutputStream os, int n, byte[] data) {
    putInt(os, n, data.length);
    os.writeBytes(data);
  }

  /** The data after its length in n bytes. */
  static byte[] vector(int n, byte[] data) {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    putVector(os, n, data);
    return os.toByteArray();
  }

  /** Writes an extension: 2 byte type, 2 byte length, data. */
  static void putExtension(ByteArrayOutputStream os, int type, byte[] data) {
    putInt(os, 2, type);
    putVector(os, 2, data);
  }

  /** The values as 2 byte numbers. */
  static byte[] u16(int... values) {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    for (int value : values) {
      putInt(os, 2, value);
    }
    return os.toByteArray();
  }

  /** The application_layer_protocol_negotiation extension naming one protocol. */
  static void putAlpn(ByteArrayOutputStream os, String alpn) {
    ByteArrayOutputStream list = new ByteArrayOutputStream();
    putVector(list, 1, alpn.getBytes(StandardCharsets.US_ASCII));
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    putVector(data, 2, list.toByteArray());
    putExtension(os, 16, data.toByteArray());
  }

  /** Reads a big-endian number of n bytes. */
  static int getInt(ByteBuffer in, int n) {
    int value = 0;
    for (int i = 0; i < n; i++) {
      value = (value << 8) | (in.get() & 0xff);
    }
    return value;
  }

  /** Reads data after its length in n bytes. */
  static byte[] getVector(ByteBuffer in, int n) {
    byte[] data = new byte[getInt(in, n)];
    in.get(data);
    return data;
  }

  /** Reads 2 byte numbers that fill the data. */
  static int[] getU16s(byte[] data) {
    int[] values = new int[data.length / 2];
    for (int i = 0; i < values.length; i++) {
      values[i] = ((data[2 * i] & 0xff) << 8) | (data[2 * i + 1] & 0xff);
    }
    return values;
  }

  static boolean contains(int[] values, int value) {
    for (int v : values) {
      if (v == value) {
        return true;
      }
    }
    return false;
  }
}
