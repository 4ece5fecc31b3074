package welroren.secsignersigg;

/**
 * The hash of the data that authenticates a seal process at sign-me, which the temporary sign unit
 * signs: SHA-256.
 */
public class EncodedSignature extends DefaultDigester {
}
