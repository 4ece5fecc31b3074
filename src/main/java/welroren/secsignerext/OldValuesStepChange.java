/*
 * Pairs a workflow step with its signer as they stood before a change, as a history detail; both
 * fields are set once in the constructor and only read back.
 */
package welroren.secsignerext;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfStep;

/**
 * History detail: a step and its signer before a change.
 */
public class OldValuesStepChange implements HistoryDetails {

  private final WorkflPfStep step;
  private final WflPfStepSigner signer;

  public OldValuesStepChange(WorkflPfStep step, WflPfStepSigner signer) {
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
