/*
 * Holds an ENUMERATED value as a BigInteger, built for a message or wrapped by AsnObject.of.
 */
package welroren.secsignersigg;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * ASN.1 ENUMERATED (universal tag 10).
 */
public class AsnEnumerated extends AsnObject {
    private final BigInteger value;

    public AsnEnumerated(BigInteger value) {
        this.value = value;
    }

    public BigInteger getValue() {
        return value;
    }

    /**
     * Builds a new ASN1Enumerated on each call; Bouncy Castle does the DER encoding.
     */
    @Override
    ASN1Primitive toAsn1() {
        return new ASN1Enumerated(value);
    }
}
