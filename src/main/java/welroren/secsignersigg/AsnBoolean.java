/*
 * Wraps a boolean that AsnObject.of decodes or a message sends; toAsn1 passes it to Bouncy
 * Castle's ASN1Boolean for DER encoding.
 */
package welroren.secsignersigg;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * ASN.1 BOOLEAN (universal tag 1); its two values are shared instances.
 */
public class AsnBoolean extends AsnObject {
    private static final AsnBoolean TRUE = new AsnBoolean(true);
    private static final AsnBoolean FALSE = new AsnBoolean(false);

    private final boolean value;

    /**
     * Private, so valueOf's two constants are the only instances; equal values are always the same
     * object.
     */
    private AsnBoolean(boolean value) {
        this.value = value;
    }

    public static AsnBoolean valueOf(boolean value) {
        return value ? TRUE : FALSE;
    }

    public boolean getValue() {
        return value;
    }

    @Override
    ASN1Primitive toAsn1() {
        return ASN1Boolean.getInstance(value);
    }
}
