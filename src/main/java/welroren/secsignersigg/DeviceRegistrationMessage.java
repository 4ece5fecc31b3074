/*
 * Decodes and encodes a device registration request carrying key material and device identity.
 * After the RequestMessage fields come four mandatory fields in fixed order: public key, signed
 * public key, new key ID, device ID hash. encodeMandatory writes them in that same order. The
 * device token, public key type, TEE flag, device model and OS version are optional tagged objects
 * that keep their defaults when absent. Unrecognised tags are handed to RequestMessage.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

import welroren.secsignerext.Log;

public class DeviceRegistrationMessage extends RequestMessage {

    /**
     * Defaults to 1, and 1 is never encoded, so an absent tag 10002 and an explicit 1 decode to
     * the same value.
     */
    private long publicKeyType = 1;
    private int newKeyID;
    private byte[] deviceToken;
    private byte[] publicKey;
    private byte[] signedPublicKey;
    private byte[] deviceIdHash;
    /**
     * Starts as false and false is never encoded, so only a true flag is sent under tag 106.
     */
    private Boolean savedInTee = false;
    private String deviceModel;
    private String osVersion;

    public DeviceRegistrationMessage () {
        this(22, 1);
    }


    public DeviceRegistrationMessage (int sequenceNumber, int messageVersion) {
        super(sequenceNumber, messageVersion);
    }


    @Override
    public int decodeMandatory(AsnSequenceOrSet source) throws ParseException {
        // The parent's fields are decoded outside the try block, so its exceptions pass through
        // unchanged; only the four fields below get the wrapped message.
        int current = super.decodeMandatory(source);
        try {
            // public key
            AsnObject element = source.get(current++);
            if (element instanceof AsnOctetString)
                this.publicKey = ((AsnOctetString) element).getOctets();
            else
                throw new ParseException("Parameter 'publicKey' is not of type ASNOctetString", 0);

            // signed public key
            element = source.get(current++);
            if (element instanceof AsnOctetString)
                this.signedPublicKey = ((AsnOctetString) element).getOctets();
            else
                throw new ParseException("Parameter 'signedPublicKey' is not of type ASNOctetString", 0);

            // new key id
            element = source.get(current++);
            // intValue keeps only the low 32 bits of the decoded integer.
            if (element instanceof AsnInteger)
                this.newKeyID = ((AsnInteger) element).getValue().intValue();
            else
                throw new ParseException("Parameter 'newKeyID' is not of type ASNInteger", 0);

            // device id hash
            element = source.get(current++);
            if (element instanceof AsnOctetString)
                this.deviceIdHash = ((AsnOctetString) element).getOctets();
            else
                throw new ParseException("Parameter 'deviceIdHash' is not of type ASNOctetString", 0);

        } catch (Exception e) {

            // Every failure inside the block is rewrapped here, including the type-check
            // ParseExceptions above and IOException from getOctets. For example, it becomes "Could
            // not decode required parameter: Parameter 'publicKey' is not of type ASNOctetString",
            // always with offset 0.
            throw new ParseException("Could not decode required parameter: " + e.getMessage(), 0);
        }

        return current;
    }


    @Override
    public void decodeOptional(AsnTaggedObject taggedObject) throws ParseException {
        AsnOctetString octets;
        AsnInteger integer;
        AsnBoolean teeFlag;
        int tagNumber = taggedObject.getTagNumber();

        switch (tagNumber) {

            case 10001:

                // 4 = OCTET STRING
                octets = (AsnOctetString) taggedObject.getObject(4);
                if (octets != null)
                    try {
                        // getOctets can throw IOException; here it becomes a ParseException and
                        // stops decoding instead of being logged.
                        this.deviceToken = octets.getOctets();
                    } catch (IOException e) {
                        throw new ParseException("Could not decode the deviceToken: " + e.getMessage(), 0);
                    }
                else
                    Log.warning("Could parameter tagged as 'deviceToken' is null.");

                break;

            case 10002:

                // 2 = INTEGER
                integer = (AsnInteger) taggedObject.getObject(2);
                // Read through intValue, so only the low 32 bits survive before widening to long;
                // 2^32 + 2 would be stored as 2.
                if (integer != null)
                    this.publicKeyType = integer.getValue().intValue();
                else
                    Log.warning("Could parameter tagged as 'publicKeyType' is null.");

                break;

            case 106:

                // 1 = BOOLEAN
                teeFlag = (AsnBoolean) taggedObject.getObject(1);
                if (teeFlag != null)
                    this.savedInTee = teeFlag.getValue();
                else
                    Log.warning("Could parameter tagged as 'savedInTee' is null.");

                break;

            case 107:

                // 12 = UTF8String
                AsnUtf8String deviceModelHelper = (AsnUtf8String) taggedObject.getObject(12);
                if (deviceModelHelper != null)
                    this.deviceModel = deviceModelHelper.toString();
                else
                    Log.warning("Could parameter tagged as 'asnDeviceModel' is null.");

                break;

            case 108:

                AsnUtf8String osVersionHelper = (AsnUtf8String) taggedObject.getObject(12);
                if (osVersionHelper != null)
                    this.osVersion = osVersionHelper.toString();
                else
                    Log.warning("Could parameter tagged as 'asnOsVersion' is null.");

                break;

            default:
                // Other tags go to RequestMessage so its optional fields still decode.
                super.decodeOptional(taggedObject);
        }
    }


    @Override
    public void encodeMandatory(AsnSequenceOrSet target) throws ParseException {
        super.encodeMandatory(target);

        // Written in the exact order decodeMandatory reads them; swapping two lines would make the
        // decoder put bytes into the wrong field or reject the integer's position.
        target.add(new AsnOctetString(this.publicKey));
        target.add(new AsnOctetString(this.signedPublicKey));
        target.add(new AsnInteger(BigInteger.valueOf(this.newKeyID)));
        target.add(new AsnOctetString(this.deviceIdHash));
    }


    @Override
    public void encodeOptional(AsnSequenceOrSet target) {
        super.encodeOptional(target);

        if(this.deviceToken != null)
            target.add(new AsnTaggedObject(new AsnOctetString(this.deviceToken), 10001, true));

        // Only a non-default key type is sent, matching the default of 1 on the decoding side.
        if(this.publicKeyType != 1)
            target.add(new AsnTaggedObject(new AsnInteger(BigInteger.valueOf(this.publicKeyType)), 10002, true));

        // Comparing with Boolean.TRUE writes only a true flag; the decoder's default of false
        // covers the absent case.
        if (this.savedInTee.equals(Boolean.TRUE))
            target.add(new AsnTaggedObject(AsnBoolean.valueOf(this.savedInTee), 106, true));

        if (this.deviceModel != null)
            target.add(new AsnTaggedObject(new AsnUtf8String(this.deviceModel), 107, true));

        if (this.osVersion != null)
            target.add(new AsnTaggedObject(new AsnUtf8String(this.osVersion), 108, true));
    }

    /**
     * Returns the stored array itself, so changes made by the caller alter what encodeMandatory
     * later writes.
     */
    public byte[] getPublicKey() {
        return publicKey;
    }

    public byte[] getSignedPublicKey() {
        return signedPublicKey;
    }

    public int getNewKeyID() {
        return newKeyID;
    }

    public byte[] getDeviceIdHash() {
        return deviceIdHash;
    }

    public byte[] getDeviceToken() {
        return deviceToken;
    }

    public long getPublicKeyType() {
        return publicKeyType;
    }

    public Boolean getSavedInTee() {
        return savedInTee;
    }

    public String getDeviceModel() { return deviceModel; }

    public String getOsVersion() { return osVersion; }

}
