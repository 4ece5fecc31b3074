package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;

import welroren.secsignerext.Log;

/**
 * Base of the mobile-app protocol messages. A message is one DER SEQUENCE: first the mandatory
 * elements in a fixed order (here the sequence number, which names the message type, and the
 * message version; each subclass appends its own), then optional elements under context tags.
 */
public abstract class BaseMessage {

    private int sequenceNumber;
    private int messageVersion;

    protected BaseMessage(int sequenceNumber, int messageVersion) {
        this.sequenceNumber = sequenceNumber;
        this.messageVersion = messageVersion;
    }

    /**
     * Reads the mandatory elements from the start of the sequence and returns the index of the
     * element after them.
     */
    public int decodeMandatory(AsnSequenceOrSet source) throws ParseException {
        AsnObject element = source.get(0);
        if (element instanceof AsnInteger)
            this.sequenceNumber = ((AsnInteger) element).getValue().intValue();
        else
            throw new ParseException("Parameter 'sequenceNumber' is not of type ASNInteger", 0);

        element = source.get(1);
        if (element instanceof AsnInteger)
            this.messageVersion = ((AsnInteger) element).getValue().intValue();
        else
            throw new ParseException("Parameter 'messageVersion' is not of type ASNInteger", 0);

        return 2;
    }

    public void encodeMandatory(AsnSequenceOrSet target) throws ParseException {
        target.add(new AsnInteger(BigInteger.valueOf(this.sequenceNumber)));
        target.add(new AsnInteger(BigInteger.valueOf(this.messageVersion)));
    }

    /**
     * Reached by tags that no subclass knows: they are logged and skipped.
     */
    public void decodeOptional(AsnTaggedObject taggedObject) throws ParseException {
        Log.warning("Skipped unknown parameter tagged as " + taggedObject.getTagNumber() + ".");
    }

    public void encodeOptional(AsnSequenceOrSet target) {
    }

    /**
     * The message in DER: the mandatory elements, then the optional ones.
     */
    public byte[] encode() throws ParseException, IOException {
        AsnSequenceOrSet message = new AsnSequenceOrSet();
        encodeMandatory(message);
        encodeOptional(message);
        return message.toAsn1().getEncoded(ASN1Encoding.DER);
    }

    /**
     * Fills this message from its DER form. Every element after the mandatory ones must be tagged.
     */
    public void decode(byte[] data) throws ParseException {
        AsnObject message;
        try {
            message = AsnObject.of(ASN1Primitive.fromByteArray(data));
        } catch (IOException e) {
            throw new ParseException("Could not read the message: " + e.getMessage(), 0);
        }
        if (!(message instanceof AsnSequenceOrSet))
            throw new ParseException("The message is not of type ASNSequenceOrSet", 0);

        AsnSequenceOrSet source = (AsnSequenceOrSet) message;
        for (int current = decodeMandatory(source); current < source.size(); current++) {
            if (source.get(current) instanceof AsnTaggedObject)
                decodeOptional((AsnTaggedObject) source.get(current));
            else
                throw new ParseException("Parameter " + current + " is not of type ASNTaggedObject", 0);
        }
    }
}
