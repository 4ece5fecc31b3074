package welroren.secsignerext;

import org.bouncycastle.asn1.ASN1Encodable;

/**
 * An attribute as a signer info holds it.
 */
public class Attribute extends SignerAttribute {

  /**
   * @param values the SET of values
   */
  public Attribute(CryptoParams type, Asn1Collection values) {
    super(type, values);
  }

  static Attribute of(org.bouncycastle.asn1.cms.Attribute attribute) {
    Asn1Collection values = new Asn1Collection(false);
    for (ASN1Encodable value : attribute.getAttrValues()) {
      values.add(new Asn1Object(value));
    }
    return new Attribute(CryptoParams.of(attribute.getAttrType()), values);
  }

  /** A SET of the one value. */
  static Asn1Collection valueSet(ASN1Encodable value) {
    Asn1Collection values = new Asn1Collection(false);
    values.add(new Asn1Object(value));
    return values;
  }
}
