/*
 * Credentials message: a mandatory user ID placed right after the client-info version number, plus
 * an optional password under tag 10026. It reuses the ClientInfoMessage chain, and any other tag
 * is passed up so the client details still decode.
 */
package welroren.secsignersigg;

import java.text.ParseException;

import welroren.secsignerext.Log;

public class CredentialsMessage extends ClientInfoMessage {
    private String userID;
    private String password;

    public CredentialsMessage (int sequenceNumber, int messageVersion) {
        super(sequenceNumber, messageVersion);
    }


    @Override
    public int decodeMandatory(AsnSequenceOrSet source) throws ParseException {
        // The user ID must sit directly after the version number; encodeMandatory appends it at
        // the same position.
        int current = super.decodeMandatory(source);

        AsnObject element = source.get(current++);
        if (element instanceof AsnUtf8String)
            this.userID = element.toString();
        else
            throw new ParseException("Parameter 'userID' is not of type ASNUTF8String", 0);

        return current;
    }

    @Override
    public void decodeOptional(AsnTaggedObject taggedObject) throws ParseException {
        int tagNumber = taggedObject.getTagNumber();

        AsnUtf8String utf8String;

        if (tagNumber == 10026) {

            // 12 = UTF8String
            utf8String = (AsnUtf8String) taggedObject.getObject(12);
            if (utf8String != null)
                this.password = utf8String.toString();
            else
                Log.warning("Could not parse parameter tagged as 'password'.");
        } else {
            super.decodeOptional(taggedObject);
        }
    }

    @Override
    public void encodeMandatory(AsnSequenceOrSet target) throws ParseException {
        super.encodeMandatory(target);
        target.add(new AsnUtf8String(this.userID));
    }

    @Override
    public void encodeOptional(AsnSequenceOrSet target) {
        super.encodeOptional(target);

        if (this.password != null)
            target.add(new AsnTaggedObject(new AsnUtf8String(this.password), 10026, true));
    }

    public String getUserID() {
        // Lower-cases only on read, using the default locale; the stored and encoded value keep
        // the received case, e.g. 'Alice' is returned as 'alice' but re-sent as 'Alice'.
        return userID == null ? null : userID.toLowerCase();
    }

    public String getPassword() {
        return password;
    }
}
