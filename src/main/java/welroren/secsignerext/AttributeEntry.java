package welroren.secsignerext;

/**
 * One value of an attribute of a signer: the attribute's position and the value as an attribute of
 * its own.
 */
public class AttributeEntry {

  private final int index;
  private final Attribute attribute;

  AttributeEntry(int index, Attribute attribute) {
    this.index = index;
    this.attribute = attribute;
  }

  /** The position of the attribute in the signer's attributes. */
  public int getIndex() {
    return index;
  }

  /** The attribute type with just this value. */
  public SignerAttribute getAttribute() {
    return attribute;
  }
}
