package welroren.secsignersigg;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;

/**
 * ASN.1 OCTET STRING (universal tag 4).
 */
public class AsnOctetString extends AsnObject {
    private final byte[] octets;

    public AsnOctetString(byte[] octets) {
        this.octets = octets;
    }

    /**
     * The callers catch an IOException here; the octets are held in memory, so none is thrown.
     */
    public byte[] getOctets() throws IOException {
        return octets;
    }

    @Override
    ASN1Primitive toAsn1() {
        return new DEROctetString(octets);
    }
}
