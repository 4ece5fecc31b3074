package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;

/**
 * An option of how the signer of a portfolio step may act (table WflActionOption): the access type
 * (1 none, 2 OTP by SMS, 3 OTP by e-mail, 6 and 7 eID), the action type and the type of the
 * signature approval. A signer chooses among the options of the step when there are several.
 */
public class WflActionOption extends BusinessObject {

  private Long workflPfStepId;
  private Long accessTypeId;
  private Long actionTypeId;
  private Long sigType;

  public void setStepId(Long workflPfStepId) {
    this.workflPfStepId = workflPfStepId;
  }

  public Long getAccessTypeId() {
    return accessTypeId;
  }

  public Long getActionTypeId() {
    return actionTypeId;
  }

  public Long getSigType() {
    return sigType;
  }
}
