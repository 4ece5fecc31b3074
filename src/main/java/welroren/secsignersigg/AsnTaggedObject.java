package welroren.secsignersigg;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERTaggedObject;

/**
 * A value under a context-specific tag, as the messages' optional elements are sent.
 */
public class AsnTaggedObject extends AsnObject {
    private final ASN1TaggedObject tagged;

    public AsnTaggedObject(AsnObject object, int tagNumber, boolean explicit) {
        this.tagged = new DERTaggedObject(explicit, tagNumber, object.toAsn1());
    }

    AsnTaggedObject(ASN1TaggedObject tagged) {
        this.tagged = tagged;
    }

    public int getTagNumber() {
        return tagged.getTagNo();
    }

    /**
     * The tagged value read as the given universal type (2 = INTEGER, 12 = UTF8String, ...), or
     * null if it is not of that type.
     */
    public AsnObject getObject(int universalTag) {
        try {
            return of(tagged.getBaseUniversal(tagged.isExplicit(), universalTag));
        } catch (IllegalStateException | IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    ASN1Primitive toAsn1() {
        return tagged;
    }
}
