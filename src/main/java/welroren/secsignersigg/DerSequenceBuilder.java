package welroren.secsignersigg;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.BERSequence;
import org.bouncycastle.asn1.DERSequence;

/**
 * Builds an ASN.1 SEQUENCE of the elements added, in order.
 */
public class DerSequenceBuilder {

  private final boolean der;
  private final ASN1EncodableVector elements = new ASN1EncodableVector();

  /** @param der true: DER (definite lengths); false: BER with indefinite lengths */
  public DerSequenceBuilder(boolean der) {
    this.der = der;
  }

  public void add(ASN1Encodable element) {
    elements.add(element);
  }

  public byte[] getEncoded() throws IOException {
    return der ? new DERSequence(elements).getEncoded(ASN1Encoding.DER) : new BERSequence(elements).getEncoded(ASN1Encoding.BER);
  }
}
