package welroren.secsignerext;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * The mail that reminds a step signer to sign.
 */
public class ReminderMailTarget extends SignerInformTask {

  public ReminderMailTarget(WflPfStepSigner signer, WorkflPortfolio portfolio) {
    super(signer, portfolio, false, true, false, null);
  }
}
