/*
 * Holds a UTF8String's text, built for a message or wrapped by AsnObject.of from a decoded
 * ASN1UTF8String.
 */
package welroren.secsignersigg;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERUTF8String;

/**
 * ASN.1 UTF8String (universal tag 12); toString gives the text.
 */
public class AsnUtf8String extends AsnObject {
    private final String value;

    public AsnUtf8String(String value) {
        this.value = value;
    }

    /**
     * Callers read the text this way; the class has no other getter.
     */
    @Override
    public String toString() {
        return value;
    }

    @Override
    ASN1Primitive toAsn1() {
        return new DERUTF8String(value);
    }
}
