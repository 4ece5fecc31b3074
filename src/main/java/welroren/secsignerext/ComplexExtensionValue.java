package welroren.secsignerext;

import org.bouncycastle.asn1.x509.Attribute;

/**
 * One attribute of a directory attributes extension: its type and its first value.
 */
public class ComplexExtensionValue extends ExtensionValue {

  private final ExtensionValue value;

  ComplexExtensionValue(Attribute attribute) {
    super(attribute.getAttrType().getId());
    value = attribute.getAttrValues().size() == 0 ? null
        : ExtensionValue.of(CryptoParams.of(attribute.getAttrType()), attribute.getAttrValues().getObjectAt(0));
  }

  /** The attribute's first value; null when it has none. */
  public ExtensionValue getValue() {
    return value;
  }
}
