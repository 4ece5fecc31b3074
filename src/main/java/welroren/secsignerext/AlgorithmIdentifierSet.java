package welroren.secsignerext;

/**
 * A SET OF algorithm identifiers, e.g. the digest algorithms of a signed data.
 */
public class AlgorithmIdentifierSet extends Asn1Collection {

  public AlgorithmIdentifierSet() {
    super(false);
  }

  @Override
  public AlgorithmIdentifier get(int index) {
    return (AlgorithmIdentifier) super.get(index);
  }
}
