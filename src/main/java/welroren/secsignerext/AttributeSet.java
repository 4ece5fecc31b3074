package welroren.secsignerext;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.AttributeTable;

/**
 * The SET of signed or unsigned attributes of a signer info.
 */
public class AttributeSet extends Asn1Collection {

  public AttributeSet() {
    super(false);
  }

  static AttributeSet of(ASN1Set set) {
    if (set == null) {
      return null;
    }
    AttributeSet attributes = new AttributeSet();
    for (ASN1Encodable attribute : set) {
      attributes.add(Attribute.of(org.bouncycastle.asn1.cms.Attribute.getInstance(attribute)));
    }
    return attributes;
  }

  @Override
  public Attribute get(int index) {
    return (Attribute) super.get(index);
  }

  /** The first value of the attribute of the type; null when there is none. */
  ASN1Encodable getValue(byte[] type) {
    org.bouncycastle.asn1.cms.Attribute attribute = new AttributeTable((ASN1Set) toAsn1())
        .get(CryptoParams.of(type).getOid());
    return attribute == null ? null : attribute.getAttrValues().getObjectAt(0);
  }
}
