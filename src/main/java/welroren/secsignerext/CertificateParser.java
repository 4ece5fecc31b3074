package welroren.secsignerext;

import java.text.ParseException;

/**
 * Reads DER structures such as certificates and ECDSA signatures.
 */
public final class CertificateParser {

  private CertificateParser() {
  }

  /**
   * Reads one DER SEQUENCE that fills the bytes exactly.
   * @throws ParseException if the bytes are no such SEQUENCE
   */
  public static ParsedCertificate parse(byte[] der) throws ParseException {
    if (der.length < 2 || der[0] != 0x30) {
      throw new ParseException("No DER SEQUENCE", 0);
    }
    int length = der[1] & 0xff;
    int offset = 2;
    if (length > 0x80 && length <= 0x84) {
      int count = length - 0x80;
      length = 0;
      for (int i = 0; i < count && offset < der.length; i++) {
        length = (length << 8) | (der[offset++] & 0xff);
      }
    }
    else if (length >= 0x80) {
      throw new ParseException("Unsupported DER length", 1);
    }
    if (offset + length != der.length) {
      throw new ParseException("DER length " + length + " does not match " + der.length + " bytes", 1);
    }
    return new ParsedCertificate(der);
  }
}
