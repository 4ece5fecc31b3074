package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;

/**
 * An ASN.1 SEQUENCE or SET (DER: sorted) of values that is built up.
 */
public class Asn1Collection extends Asn1Object {

  private final boolean sequence;
  private final List<Asn1Object> elements = new ArrayList<>();

  /**
   * @param sequence true: SEQUENCE, false: SET
   */
  public Asn1Collection(boolean sequence) {
    super(null);
    this.sequence = sequence;
  }

  public void add(Asn1Object element) {
    elements.add(element);
  }

  /** Replaces the element at the index. */
  public void set(Asn1Object element, int index) {
    elements.set(index, element);
  }

  public Asn1Object get(int index) {
    return elements.get(index);
  }

  public int size() {
    return elements.size();
  }

  @Override
  public ASN1Encodable toAsn1() {
    ASN1EncodableVector vector = new ASN1EncodableVector();
    for (Asn1Object element : elements) {
      vector.add(toAsn1(element));
    }
    return sequence ? new DERSequence(vector) : new DERSet(vector);
  }

  /** The Bouncy Castle form of an element as this collection holds it. */
  protected ASN1Encodable toAsn1(Asn1Object element) {
    return element.toAsn1();
  }
}
