package welroren.secsignerext;

/**
 * Marks a signer mail task as telling the signer that a step was delegated to it.
 */
public class DelegationInfo {
}
