package welroren.secsignerext;

import org.bouncycastle.asn1.ASN1Encodable;

/**
 * An attribute of a signer, signed or unsigned: its type and SET of values ({@link Attribute}).
 */
public abstract class SignerAttribute extends Asn1Object {

  private final CryptoParams type;
  private final Asn1Collection values;

  protected SignerAttribute(CryptoParams type, Asn1Collection values) {
    super(null);
    this.type = type;
    this.values = values;
  }

  public CryptoParams getType() {
    return type;
  }

  Asn1Collection getValues() {
    return values;
  }

  /** The DER encoding of each value. */
  public byte[][] getValueEncodings() {
    byte[][] encodings = new byte[values.size()][];
    for (int i = 0; i < encodings.length; i++) {
      encodings[i] = values.get(i).getEncoded();
    }
    return encodings;
  }

  @Override
  public ASN1Encodable toAsn1() {
    return new org.bouncycastle.asn1.cms.Attribute(type.getOid(), (org.bouncycastle.asn1.ASN1Set) values.toAsn1());
  }

  @Override
  public String toString() {
    return type + "=" + values;
  }
}
