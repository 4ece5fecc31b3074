/*
 * Holds the server's type, major version number and version name, and converts them to and from a
 * three-element ASN.1 sequence in the order type, version, name.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * The server's type, major version and version name, nested in a ServerInfoResponse as
 * SEQUENCE { UTF8String, INTEGER, UTF8String }.
 */
public class ServerInfo {

    private final String serverType;
    private final int serverVersionMajor;
    private final String serverVersionName;

    public ServerInfo(String serverType, int serverVersionMajor, String serverVersionName) {
        this.serverType = serverType;
        this.serverVersionMajor = serverVersionMajor;
        this.serverVersionName = serverVersionName;
    }

    /**
     * Reads the elements by position and checks each one's type, throwing ParseException with
     * offset 0 on the first mismatch; elements after the third are ignored.
     */
    public ServerInfo(AsnSequenceOrSet source) throws ParseException {
        AsnObject element = source.get(0);
        if (element instanceof AsnUtf8String)
            this.serverType = element.toString();
        else
            throw new ParseException("Parameter 'serverType' is not of type ASNUTF8String", 0);

        element = source.get(1);
        // intValue keeps only the low 32 bits, so a larger INTEGER does not fail here but yields
        // another number.
        if (element instanceof AsnInteger)
            this.serverVersionMajor = ((AsnInteger) element).getValue().intValue();
        else
            throw new ParseException("Parameter 'serverVersionMajor' is not of type ASNInteger", 0);

        element = source.get(2);
        if (element instanceof AsnUtf8String)
            this.serverVersionName = element.toString();
        else
            throw new ParseException("Parameter 'serverVersionName' is not of type ASNUTF8String", 0);
    }

    /**
     * Writes the fields in the order the parsing constructor reads them, so the two round-trip.
     */
    public AsnSequenceOrSet toAsn() {
        AsnSequenceOrSet target = new AsnSequenceOrSet();
        target.add(new AsnUtf8String(this.serverType));
        target.add(new AsnInteger(BigInteger.valueOf(this.serverVersionMajor)));
        target.add(new AsnUtf8String(this.serverVersionName));
        return target;
    }
}
