package welroren.secsignerext;

/**
 * Object identifiers of the card protocols.
 */
public final class CryptoParams {

  /** id-PACE-ECDH-GM-AES-CBC-CMAC-128 (0.4.0.127.0.7.2.2.4.2.2), the content octets. */
  public static final byte[] PACE_PROTOCOL = {0x04, 0x00, 0x7F, 0x00, 0x07, 0x02, 0x02, 0x04, 0x02, 0x02};

  private CryptoParams() {
  }

  /** The DER encoding (tag 06) of an object identifier given by its content octets. */
  public static byte[] encodeOid(byte[] oid) {
    return new DynamicAuthData(0x06, oid).getEncoded();
  }
}
