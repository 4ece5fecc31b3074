package welroren.secsignersigg;

/**
 * The user data nested in a UserDataMessage: the SEQUENCE as it was received, written back as is.
 */
public class UserData {

    private final AsnSequenceOrSet data;

    public UserData(AsnSequenceOrSet data) {
        this.data = data;
    }

    public AsnSequenceOrSet toAsn() {
        return data;
    }
}
