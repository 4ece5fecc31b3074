/*
 * Pairs a workflow step with its signer as they stood after a change, as a history detail; both
 * fields are set once in the constructor and only read back.
 */
package welroren.secsignerext;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfStep;

/**
 * History detail: a step and its signer after a change.
 */
public class NewValuesStepChange implements HistoryDetails {

  private final WorkflPfStep step;
  private final WflPfStepSigner signer;

  public NewValuesStepChange(WorkflPfStep step, WflPfStepSigner signer) {
    this.step = step;
    this.signer = signer;
  }

  public WorkflPfStep getStep() {
    return step;
  }

  public WflPfStepSigner getSigner() {
    return signer;
  }
}
