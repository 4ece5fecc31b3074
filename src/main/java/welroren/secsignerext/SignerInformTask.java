package welroren.secsignerext;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * A mail to a step signer of a portfolio (see WorkflowMailer#createSignerInformTask): that it is
 * the signer's turn, a reminder, that the workflow was edited, or that the step was delegated to
 * it. A plain task honours the signer's informSignerAtEnd option.
 */
public class SignerInformTask {

  private final WflPfStepSigner signer;
  private final WorkflPortfolio portfolio;
  private final boolean plainInform;
  private final boolean reminder;
  private final boolean edit;
  private final DelegationInfo delegationInfo;

  public SignerInformTask(WflPfStepSigner signer, WorkflPortfolio portfolio, boolean plainInform, boolean reminder,
      boolean edit, DelegationInfo delegationInfo) {
    this.signer = signer;
    this.portfolio = portfolio;
    this.plainInform = plainInform;
    this.reminder = reminder;
    this.edit = edit;
    this.delegationInfo = delegationInfo;
  }

  public WflPfStepSigner getSigner() {
    return signer;
  }

  public WorkflPortfolio getPortfolio() {
    return portfolio;
  }

  public boolean isPlainInform() {
    return plainInform;
  }

  public boolean isReminder() {
    return reminder;
  }

  public boolean isEdit() {
    return edit;
  }

  public boolean isDelegation() {
    return delegationInfo != null;
  }

  public DelegationInfo getDelegationInfo() {
    return delegationInfo;
  }
}
