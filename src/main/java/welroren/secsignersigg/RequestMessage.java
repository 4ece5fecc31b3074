package welroren.secsignersigg;

/**
 * Base of the messages the app sends as requests; they carry the client information of
 * ClientInfoMessage.
 */
public abstract class RequestMessage extends ClientInfoMessage {

    protected RequestMessage(int sequenceNumber, int messageVersion) {
        super(sequenceNumber, messageVersion);
    }
}
