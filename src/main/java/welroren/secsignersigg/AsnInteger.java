/*
 * Holds an INTEGER of any size as a BigInteger, built for a message or wrapped by AsnObject.of.
 */
package welroren.secsignersigg;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * ASN.1 INTEGER (universal tag 2).
 */
public class AsnInteger extends AsnObject {
    private final BigInteger value;

    public AsnInteger(BigInteger value) {
        this.value = value;
    }

    public BigInteger getValue() {
        return value;
    }

    /**
     * Builds a new ASN1Integer on each call, which Bouncy Castle DER-encodes.
     */
    @Override
    ASN1Primitive toAsn1() {
        return new ASN1Integer(value);
    }
}
