package welroren.secsignerext;

import welroren.workflow.bo.WflPfStepSigner;

/**
 * The policy of a step signer: its kind in the low byte (1 user, 2 SecSign ID, 3 external email,
 * 4 user group, 5 directory group, 6 placeholder for a signer still to be set) and the flag
 * {@link #SIGNING_FORBIDDEN} for a signer that is only informed.
 */
public class SignerMailPolicy {

  public static final int USER = 1;
  public static final int SECSIGNID = 2;
  public static final int EXTERNAL = 3;
  public static final int GROUP = 4;
  public static final int DIRECTORY_GROUP = 5;
  public static final int PLACEHOLDER = 6;
  /** Flag of a signer that may not sign. */
  public static final int SIGNING_FORBIDDEN = 0x100;

  private final int policy;

  public SignerMailPolicy(int policy) {
    this.policy = policy;
  }

  private int kind() {
    return policy & 0xFF;
  }

  public boolean isUserSigner() {
    return kind() == USER;
  }

  public boolean isSecSignIdSigner() {
    return kind() == SECSIGNID;
  }

  public boolean isExternalSigner() {
    return kind() == EXTERNAL;
  }

  public boolean isGroupSigner() {
    return kind() == GROUP;
  }

  public boolean isDirectoryGroupSigner() {
    return kind() == DIRECTORY_GROUP;
  }

  /** True for a user or a SecSign ID. */
  public boolean isSecSignUser() {
    return isUserSigner() || isSecSignIdSigner();
  }

  public boolean isPlaceholder() {
    return kind() == PLACEHOLDER;
  }

  public boolean isSigningForbidden() {
    return (policy & SIGNING_FORBIDDEN) != 0;
  }

  /** True for an external signer, who opens the portfolio with a secret. */
  public static boolean requiresSecret(WflPfStepSigner signer) {
    return signer.getPolicy() != null && new SignerMailPolicy(signer.getPolicy()).isExternalSigner();
  }
}
