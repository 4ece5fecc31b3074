/*
 * Request carrying a nested user-data structure as its single mandatory field after the
 * RequestMessage fields.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class UserDataMessage extends RequestMessage {

    private UserData userData;

    public UserDataMessage (int sequenceNumber, int messageVersion) {
        super(sequenceNumber, messageVersion);
    }


    @Override
    public int decodeMandatory(AsnSequenceOrSet source) throws ParseException {
        int current = super.decodeMandatory(source);

        AsnObject element = source.get(current++);
        // A non-sequence element fails with ParseException instead of being skipped.
        if (element instanceof AsnSequenceOrSet)
            this.userData = new UserData((AsnSequenceOrSet) element);
        else
            throw new ParseException("Parameter 'userData' is not of type ASNSequenceOrSet", 0);

        return current;
    }


    @Override
    public void encodeMandatory(AsnSequenceOrSet target) throws ParseException {
        super.encodeMandatory(target);
        // userData is assigned only by decodeMandatory, so encoding requires a successful decode
        // first.
        target.add(this.userData.toAsn());
    }


    public UserData getUserData() {
        return userData;
    }

}
