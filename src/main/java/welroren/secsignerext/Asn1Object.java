package welroren.secsignerext;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;

/**
 * An ASN.1 value, DER-encoded through Bouncy Castle. A value read from an encoding keeps its Bouncy
 * Castle form; the subclasses build theirs from their members.
 */
public class Asn1Object {

  private final ASN1Encodable value;

  public Asn1Object(ASN1Encodable value) {
    this.value = value;
  }

  /** The Bouncy Castle form of the value. */
  public ASN1Encodable toAsn1() {
    return value;
  }

  /** The DER encoding. */
  public byte[] getEncoded() {
    try {
      return toAsn1().toASN1Primitive().getEncoded(ASN1Encoding.DER);
    } catch (IOException e) {
      throw new IllegalStateException("Cannot DER-encode " + getClass().getSimpleName() + ": " + e.getMessage(), e);
    }
  }

  @Override
  public String toString() {
    return String.valueOf(toAsn1());
  }
}
