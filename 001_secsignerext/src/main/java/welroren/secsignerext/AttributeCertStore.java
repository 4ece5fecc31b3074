package welroren.secsignerext;

/**
 * The attribute certificates a verification may consult.
 */
public class AttributeCertStore {
}
