package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A step of a workflow template (table WorkflowStep), at its index in the template's steps, with
 * the form its signers fill (null for none).
 */
public class WorkflowStep extends BusinessObject {

  private Long workflowId;
  private Long stepIndex;
  private String name;
  private Long formId;

  public void setWorkflowId(Long workflowId) {
    this.workflowId = workflowId;
  }

  public void setStepIndex(Long stepIndex) {
    this.stepIndex = stepIndex;
  }

  public void setFormId(Long formId) {
    this.formId = formId;
  }

  // --- the external signer's wizard

  /** The id of the step. */
  public Long getStepId() {
    return getId();
  }
}
