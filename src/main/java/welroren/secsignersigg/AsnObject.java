package welroren.secsignersigg;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.ASN1UTF8String;

/**
 * An ASN.1 value of the mobile-app messages. Each subclass holds one type and hands it to Bouncy
 * Castle, which does the DER encoding; {@link #of} wraps the values Bouncy Castle decoded.
 */
public abstract class AsnObject {

    abstract ASN1Primitive toAsn1();

    /**
     * Wraps a decoded value. Types that no message uses give null, which the messages' type checks
     * reject like any other wrong type.
     */
    static AsnObject of(ASN1Primitive value) {
        if (value instanceof ASN1Integer)
            return new AsnInteger(((ASN1Integer) value).getValue());
        if (value instanceof ASN1Enumerated)
            return new AsnEnumerated(((ASN1Enumerated) value).getValue());
        if (value instanceof ASN1UTF8String)
            return new AsnUtf8String(((ASN1UTF8String) value).getString());
        if (value instanceof ASN1OctetString)
            return new AsnOctetString(((ASN1OctetString) value).getOctets());
        if (value instanceof ASN1Boolean)
            return AsnBoolean.valueOf(((ASN1Boolean) value).isTrue());
        if (value instanceof ASN1TaggedObject)
            return new AsnTaggedObject((ASN1TaggedObject) value);
        if (value instanceof ASN1Sequence) {
            AsnSequenceOrSet sequence = new AsnSequenceOrSet();
            for (ASN1Encodable element : (ASN1Sequence) value)
                sequence.add(of(element.toASN1Primitive()));
            return sequence;
        }
        return null;
    }
}
