/*
 * Holds two step signers as an immutable history detail; the constructor keeps both references as
 * given, and the getters return them unchanged.
 */
package welroren.secsignerext;

import welroren.workflow.bo.WflPfStepSigner;

/**
 * History detail: a step signer replaced by another.
 */
public class SignerSwap implements HistoryDetails {

  /**
   * No null check is made, so either signer may be null.
   */
  private final WflPfStepSigner firstSigner;
  private final WflPfStepSigner secondSigner;

  public SignerSwap(WflPfStepSigner firstSigner, WflPfStepSigner secondSigner) {
    this.firstSigner = firstSigner;
    this.secondSigner = secondSigner;
  }

  public WflPfStepSigner getFirstSigner() {
    return firstSigner;
  }

  public WflPfStepSigner getSecondSigner() {
    return secondSigner;
  }
}
