package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;

/**
 * ASN.1 SEQUENCE (universal tag 16): its elements in the order they were added or decoded.
 */
public class AsnSequenceOrSet extends AsnObject {
    private final List<AsnObject> elements = new ArrayList<>();

    public void add(AsnObject element) {
        elements.add(element);
    }

    /**
     * The element at the index, or null past the end, so that a missing element fails the
     * callers' type checks.
     */
    public AsnObject get(int index) {
        return index < elements.size() ? elements.get(index) : null;
    }

    public int size() {
        return elements.size();
    }

    @Override
    ASN1Primitive toAsn1() {
        ASN1EncodableVector vector = new ASN1EncodableVector();
        for (AsnObject element : elements)
            vector.add(element.toAsn1());
        return new DERSequence(vector);
    }
}
