/*
 * Adds client details on top of BaseMessage: a mandatory version number and four optional values
 * (app build number, OS version type, language, OS type). Decoding and encoding are layered. Each
 * override calls its parent first, so parent fields are written and read before these, in the same
 * order both ways. Mandatory values are read by position from a sequence. Optional ones are
 * matched by tag number, one tagged object per decodeOptional call, and unknown tags are passed up
 * to the parent.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

import welroren.secsignerext.Log;

public abstract class ClientInfoMessage extends BaseMessage {

    /**
     * Holds 65536 until a decoded message overwrites it; being mandatory it is always encoded, so
     * a freshly built message sends this value.
     */
    protected int versionNumber = 65536;
    protected long osVersionType;
    protected long appBuildNumber;
    protected String language;
    protected long osType;

    protected ClientInfoMessage (int sequenceNumber, int messageVersion) {
        super(sequenceNumber, messageVersion);
    }

    @Override
    public int decodeMandatory(AsnSequenceOrSet source) throws ParseException {
        // The parent returns the index of the first element it did not consume; the version number
        // is read from that slot and the index after it is returned for subclasses to continue
        // from.
        int current = super.decodeMandatory(source);

        AsnObject element = source.get(current++);
        if (element instanceof AsnInteger)
            this.versionNumber = ((AsnInteger) element).getValue().intValue();
        else
            throw new ParseException("Parameter 'versionNumber' is not of type ASNInteger", 0);

        return current;
    }

    @Override
    public void encodeMandatory(AsnSequenceOrSet target) throws ParseException {
        super.encodeMandatory(target);
        target.add(new AsnInteger(BigInteger.valueOf(this.versionNumber)));
    }

    @Override
    public void decodeOptional(AsnTaggedObject taggedObject) throws ParseException {
        int tagNumber = taggedObject.getTagNumber();

        AsnInteger integer;
        AsnUtf8String utf8String;
        // A missing value under a known tag only logs a warning and leaves the field at its
        // previous value (0 or null), so an absent optional never fails decoding.
        switch (tagNumber) {

            case 115:

                // 2 = INTEGER
                integer = (AsnInteger) taggedObject.getObject(2);
                if (integer != null)
                    this.appBuildNumber = integer.getValue().longValue();
                else
                    Log.warning("Could parameter tagged as 'AppBuildNumber' is null.");

                break;

            case 116:

                integer = (AsnInteger) taggedObject.getObject(2);
                if (integer != null)
                    this.osVersionType = integer.getValue().longValue();
                else
                    Log.warning("Could parameter tagged as 'OSVersionType' is null.");

                break;

            case 117:

                // 12 = UTF8String
                utf8String = (AsnUtf8String) taggedObject.getObject(12);
                if (utf8String != null)
                    this.language = utf8String.toString();
                else
                    Log.warning("Could parameter tagged as 'asnLanguage' is null.");

                break;

            case 118:

                integer = (AsnInteger) taggedObject.getObject(2);
                if (integer != null)
                    this.osType = integer.getValue().longValue();
                else
                    Log.warning("Could parameter tagged as 'OSType' is null.");

                break;

            default:
                // Tags not handled here go to BaseMessage so its own optional values are still
                // recognised.
                super.decodeOptional(taggedObject);
                break;
        }
    }

    @Override
    public void encodeOptional(AsnSequenceOrSet target) {
        super.encodeOptional(target);

        // Zero or null counts as absent and is not written; a decoder that never sees the tag
        // keeps the same default, so the value still round-trips. decodeOptional picks values by
        // tag number, not by position in the output.
        if(this.language != null)
            target.add(new AsnTaggedObject(new AsnUtf8String(this.language), 117, true));

        if(this.appBuildNumber != 0)
            target.add(new AsnTaggedObject(new AsnInteger(BigInteger.valueOf(this.appBuildNumber)), 115, true));

        if(this.osVersionType != 0)
            target.add(new AsnTaggedObject(new AsnInteger(BigInteger.valueOf(this.osVersionType)), 116, true));

        if(this.osType != 0)
            target.add(new AsnTaggedObject(new AsnInteger(BigInteger.valueOf(this.osType)), 118, true));
    }

    public int getVersionNumber() {
        return versionNumber;
    }

    public long getOsVersionType() {
        return osVersionType;
    }

    public long getAppBuildNumber() {
        return appBuildNumber;
    }

    public String getLanguage() {
        return language;
    }

    public long getOsType() {
        return osType;
    }
}
