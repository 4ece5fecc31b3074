/*
 * Server response that extends the client-info chain with a mandatory result code and an optional
 * server message, message type and e-mail address. The result code is the next mandatory element
 * after the version number, and subclasses such as ServerInfoResponse read their own fields after
 * it. Optional values are matched by tag (100, 101, 120), and other tags are passed up to
 * ClientInfoMessage. errorName maps a result code to its constant name.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

import welroren.secsignerext.Log;

public class ServerResponse extends  ClientInfoMessage {
    private String serverMessage;
    /**
     * Encoded only together with serverMessage; a type set without a message is not sent.
     */
    private int serverMessageType = 0;
    private int resultCode;
    private String emailAddress;

    /**
     * Uses sequence number 0 and message version 1.
     */
    public ServerResponse (int resultCode) {
        this(0, 1, resultCode);
    }

    /**
     * The result code defaults to 0, which errorName reports as OK.
     */
    public ServerResponse (int sequenceNumber, int messageVersion) {
        this(sequenceNumber, messageVersion, 0);
    }

    public ServerResponse (int sequenceNumber, int messageVersion, int resultCode)
    {
        super(sequenceNumber, messageVersion);
        this.resultCode = resultCode;
    }

    @Override
    public int decodeMandatory(AsnSequenceOrSet source) throws ParseException {
        // Reads the result code at the index the parent returns and hands back the next index for
        // subclasses such as ServerInfoResponse.
        int current = super.decodeMandatory(source);
        AsnObject element = source.get(current++);
        // intValue keeps only the low 32 bits of the decoded integer.
        if (element instanceof AsnInteger) this.resultCode = ((AsnInteger) element).getValue().intValue();
        else throw new ParseException("Parameter 'resultCode' is not of type ASNInteger", 0);
        return current;
    }

    @Override
    public void decodeOptional(AsnTaggedObject taggedObject) throws ParseException {

        AsnUtf8String serverMessageHelper;
        AsnEnumerated serverMessageTypeHelper;

        int tagNumber = taggedObject.getTagNumber();

        switch (tagNumber) {

            case 100:

                // 12 = UTF8String
                serverMessageHelper = (AsnUtf8String) taggedObject.getObject(12);
                if(serverMessageHelper != null)
                    this.serverMessage = serverMessageHelper.toString();
                else
                    Log.warning("Could not parse parameter tagged as 'serverMessage'.");

                break;

            // A message type is accepted here on its own, although encodeOptional only writes it
            // next to a message.
            case 101:

                // 10 = ENUMERATED
                serverMessageTypeHelper = (AsnEnumerated) taggedObject.getObject(10);
                // Stays 0 when tag 101 is absent, whether or not tag 100 was present.
                if(serverMessageTypeHelper != null)
                    this.serverMessageType = serverMessageTypeHelper.getValue().intValue();
                else
                    Log.warning("Could not parse parameter tagged as 'serverMessageType'.");

                break;

            case 120:

                AsnUtf8String emailAddressHelper = (AsnUtf8String) taggedObject.getObject(12);
                if(emailAddressHelper != null)
                    this.emailAddress = emailAddressHelper.toString();
                else
                    Log.warning("Could not parse parameter tagged as 'emailAddress'.");

                break;

            default:
                // Unmatched tags reach ClientInfoMessage, which handles the client fields and
                // passes the rest further up.
                super.decodeOptional(taggedObject);
                break;
        }
    }

    @Override
    public void encodeMandatory(AsnSequenceOrSet target) throws ParseException {
        super.encodeMandatory(target);
        target.add(new AsnInteger(BigInteger.valueOf(this.resultCode)));
    }

    @Override
    public void encodeOptional(AsnSequenceOrSet target) {
        super.encodeOptional(target);

        // Tags 100 and 101 are written as a pair. With serverMessage set, the type is sent even
        // when it is 0, e.g. a message of "Maintenance" with type 0 produces both tags.
        if (this.serverMessage != null) {
            target.add(new AsnTaggedObject(new AsnUtf8String(this.serverMessage), 100, true));
            target.add(new AsnTaggedObject(new AsnEnumerated(BigInteger.valueOf(this.serverMessageType)), 101, true));
        }

        // The e-mail address is written independently of the message pair.
        if (this.emailAddress != null)
            target.add(new AsnTaggedObject(new AsnUtf8String(this.emailAddress), 120, true));

    }

    /**
     * None of the setters checks its input; a null message simply drops tags 100 and 101 from
     * encoding.
     */
    public void setServerMessage(String serverMessage) {
        this.serverMessage = serverMessage;
    }

    public void setServerMessageType(int serverMessageType) {
        this.serverMessageType = serverMessageType;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public static String errorName(int errorCode) {
        // Codes without a case fall through the switch and return this empty string, e.g.
        // errorName(11) and errorName(35) give "", while errorName(5) gives
        // CR_AUTHENTICATION_FAILED.
        String result = "";

        switch(errorCode) {
            case -1: result = "OTHER_ERROR"; break;
            case 0: result = "OK"; break;
            case 1: result = "UNSUPPORTED_MESSAGE_TYPE"; break;
            case 2: result = "UNEXPECTED_MESSAGE"; break;
            case 3: result = "SECSIGN_APP_VERSION_TOO_OLD"; break;
            case 4: result = "ANONYMOUS_IDENTITY"; break;
            case 5: result = "CR_AUTHENTICATION_FAILED"; break;
            case 6: result = "DEVICE_ID_INVALID"; break;
            case 7: result = "KEY_ID_INVALID"; break;
            case 8: result = "CONTINUOUS_FAILURES_EXCEEDED"; break;
            case 9: result = "OVERALL_FAILURES_EXCEEDED"; break;
            case 10: result = "KEYCHANGE_FAILURES_EXCEEDED"; break;
            case 20: result = "DUPLICATE_USER_ID"; break;
            case 21: result = "USER_ID_NOT_FOUND"; break;
            case 22: result = "NO_SESSION_PENDING"; break;
            case 23: result = "ID_LOCKED"; break;
            case 24: result = "ID_IRRECOVERABLY_LOCKED"; break;
            case 25: result = "READY"; break;
            case 30: result = "SESSION_ID_NOT_FOUND"; break;
            case 31: result = "SESSION_EXPIRED"; break;
            case 32: result = "SESSION_SUSPENDED"; break;
            case 33: result = "SESSION_CANCELLED"; break;
            case 34: result = "SESSION_NOT_VALID_FOR_USER"; break;
            case 36: result = "SESSION_INVALID"; break;
            case 37: result = "SESSION_DENIED"; break;
            case 38: result = "FROZEN_ID_UNLOCKED"; break;
            case 39: result = "USER_ID_FROZEN"; break;
            case 40: result = "INVALID_SECSIGNID_USERNAME"; break;
            case 100: result = "SERVER_IN_MAINTENANCE_MODE"; break;
            case 101: result = "REQUEST_DENIED"; break;
            case 102: result = "IAP_RECEIPT_VALIDATION_FAILED"; break;
            case 103: result = "RESTORATION_CODE_WRONG"; break;
            case 104: result = "EMAIL_ADDRESS_MISSING"; break;
            case 105: result = "RESTORATION_CODE_TOO_OLD"; break;
            case 106: result = "NO_RESTORATION_CODE_SET"; break;
            case 107: result = "CANNOT_DELETE_CURRENT_DEVICE"; break;
            case 108: result = "CANNOT_SEND_EMAIL"; break;
            case 200: result = "SIGNING_IS_DISABLED"; break;
            case 300: result = "LDAP_PASSWORD_WRONG"; break;
            case 301: result = "LDAP_PASSWORD_MISSING"; break;
            case 302: result = "LDAP_PASSWORD_GIVEN"; break;
            case 303: result = "PASSWORD_POLICY_NOT_FOUND"; break;
            case 304: result = "LDAP_USER_NOT_IN_GROUP"; break;
        }

        return result;
    }


}
