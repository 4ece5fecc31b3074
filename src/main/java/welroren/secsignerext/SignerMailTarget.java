package welroren.secsignerext;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * The mail that tells a step signer it is its turn to sign.
 */
public class SignerMailTarget extends SignerInformTask {

  public SignerMailTarget(WflPfStepSigner signer, WorkflPortfolio portfolio) {
    super(signer, portfolio, false, false, false, null);
  }
}
