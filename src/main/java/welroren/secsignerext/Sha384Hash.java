package welroren.secsignerext;

/**
 * SHA-384 (the same as {@link Sha384Digest}).
 */
public class Sha384Hash extends Sha384Digest {
}
