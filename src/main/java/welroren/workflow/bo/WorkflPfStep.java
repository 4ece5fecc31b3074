package welroren.workflow.bo;

import java.util.List;

import welroren.secsignerext.BusinessObject;

/**
 * A step of a workflow portfolio (table WorkflPfStep): its template step, the user who processed
 * it, its step action (see StepActionDao) and note; whether it is completed or skipped. Its
 * signers and its neighbour steps, once loaded, are kept with it, not stored.
 */
public class WorkflPfStep extends BusinessObject {

  private Long workflPortfolioId;
  private Long templateStepId;
  private Long workflowTemplateId;
  private Long processedByUserIdId;
  private Long actionId;
  private String note;
  private Boolean completed;
  private Boolean skipped;
  private transient List<WflPfStepSigner> signers;
  private transient WorkflPfStep previousStep;
  private transient WorkflPfStep nextStep;

  public Long getPortfolioId() {
    return workflPortfolioId;
  }

  public void setPortfolioId(Long workflPortfolioId) {
    this.workflPortfolioId = workflPortfolioId;
  }

  public Long getTemplateStepId() {
    return templateStepId;
  }

  public Long getWorkflowTemplateId() {
    return workflowTemplateId;
  }

  public Long getProcessedByUserIdId() {
    return processedByUserIdId;
  }

  public Long getActionId() {
    return actionId;
  }

  public String getNote() {
    return note;
  }

  // --- portfolio lists and mails

  public void setProcessedByUserIdId(Long processedByUserIdId) {
    this.processedByUserIdId = processedByUserIdId;
  }

  public void setCompleted(Boolean completed) {
    this.completed = completed;
  }

  public void setSkipped(Boolean skipped) {
    this.skipped = skipped;
  }

  public List<WflPfStepSigner> getSigners() {
    return signers;
  }

  public void setSigners(List<WflPfStepSigner> signers) {
    this.signers = signers;
  }

  public WorkflPfStep getPreviousStep() {
    return previousStep;
  }

  public void setPreviousStep(WorkflPfStep previousStep) {
    this.previousStep = previousStep;
  }

  public WorkflPfStep getNextStep() {
    return nextStep;
  }

  public void setNextStep(WorkflPfStep nextStep) {
    this.nextStep = nextStep;
  }

  // --- the external signer's wizard

  /** The id of the step. */
  public Long getStepId() {
    return getId();
  }

  /** True for a completed step. */
  public boolean isFinished() {
    return Boolean.TRUE.equals(completed);
  }

  /** The name of the step the signers see: its note. */
  public String getStepName() {
    return note;
  }
}
