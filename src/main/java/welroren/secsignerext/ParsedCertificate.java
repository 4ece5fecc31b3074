package welroren.secsignerext;

/**
 * A DER structure that CertificateParser has read, kept in its encoding.
 */
public class ParsedCertificate {

  private final byte[] encoded;

  public ParsedCertificate(byte[] encoded) {
    this.encoded = encoded;
  }

  public byte[] getEncoded() {
    return encoded;
  }
}
