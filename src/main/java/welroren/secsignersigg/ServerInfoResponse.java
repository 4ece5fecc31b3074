/*
 * Server response that adds a nested server-info structure after the ServerResponse mandatory
 * fields. The constructors build ServerInfo from type, major version and version name. Decoding
 * replaces it with one rebuilt from the nested sequence, and encoding appends its ASN.1 form at
 * the same position.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class ServerInfoResponse extends ServerResponse {

    private ServerInfo serverInfo;

    public ServerInfoResponse(String serverType, int serverVersionMajor, String serverVersionName) {
        this(16, 1, serverType, serverVersionMajor, serverVersionName);
    }

    public ServerInfoResponse(int sequenceNumber, int messageVersion,
                              String serverType, int serverVersionMajor, String serverVersionName) {
        super(sequenceNumber, messageVersion);
        this.serverInfo = new ServerInfo(serverType, serverVersionMajor, serverVersionName);
    }

    @Override
    public int decodeMandatory(AsnSequenceOrSet source) throws ParseException {
        int current = super.decodeMandatory(source);

        AsnObject element = source.get(current++);
        // The element must be a nested sequence or set; anything else fails with ParseException
        // rather than being skipped.
        if (element instanceof AsnSequenceOrSet)
            this.serverInfo = new ServerInfo((AsnSequenceOrSet) element);
        else
            throw new ParseException("Parameter 'serverInfo' is not of type ASNSequenceOrSet", 0);

        return current;
    }

    @Override
    public void encodeMandatory(AsnSequenceOrSet target) throws ParseException {
        super.encodeMandatory(target);
        target.add(this.serverInfo.toAsn());
    }

    public ServerInfo getServerInfo() {
        return this.serverInfo;
    }
}
