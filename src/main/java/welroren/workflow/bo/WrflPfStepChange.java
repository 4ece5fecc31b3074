/*
 * Holds a snapshot of one portfolio step, taken before or after a change, as boxed fields that are
 * only written through setters; this class reads none of them back. It ties the snapshot to the
 * portfolio, the template step and template, the user who processed it, the action and the
 * portfolio step, and it keeps step references, the id of an earlier change row, and who made the
 * change and when.
 */
package welroren.workflow.bo;

import java.util.Date;

import welroren.secsignerext.BusinessObject;

/**
 * A snapshot of a portfolio step's data before or after a change (table WrflPfStepChange).
 */
public class WrflPfStepChange extends BusinessObject {

  private Long portfolioId;
  private Long templateStepId;
  private Long workflowTemplateId;
  private Long processedByUserIdId;
  private Long actionId;
  private String note;
  /**
   * Three step references are held apart: the portfolio step, stepRefId and altStepRefId, each
   * stored as given.
   */
  private Long workflPfStepId;
  private Long relatedStepId;
  private Long stepRefId;
  private Long altStepRefId;
  private Long prevChangeId;
  private Long changedBy;
  private Date changeDate;
  /**
   * Both flags are Boolean objects, so each can be true, false or null.
   */
  private Boolean archived;
  private Boolean readOnly;

  public void setPortfolioId(Long portfolioId) {
    this.portfolioId = portfolioId;
  }

  public void setTemplateStepId(Long templateStepId) {
    this.templateStepId = templateStepId;
  }

  public void setWorkflowTemplateId(Long workflowTemplateId) {
    this.workflowTemplateId = workflowTemplateId;
  }

  public void setProcessedByUserIdId(Long processedByUserIdId) {
    this.processedByUserIdId = processedByUserIdId;
  }

  public void setActionId(Long actionId) {
    this.actionId = actionId;
  }

  public void setNote(String note) {
    this.note = note;
  }

  public void setWorkflPfStepId(Long workflPfStepId) {
    this.workflPfStepId = workflPfStepId;
  }

  public void setRelatedStepId(Long relatedStepId) {
    this.relatedStepId = relatedStepId;
  }

  public void setStepRefId(Long stepRefId) {
    this.stepRefId = stepRefId;
  }

  public void setAltStepRefId(Long altStepRefId) {
    this.altStepRefId = altStepRefId;
  }

  public void setPrevChangeId(Long prevChangeId) {
    this.prevChangeId = prevChangeId;
  }

  public void setChangedBy(Long changedBy) {
    this.changedBy = changedBy;
  }

  /**
   * Stores the Date reference itself, so the row shares that object with the caller.
   */
  public void setChangeDate(Date changeDate) {
    this.changeDate = changeDate;
  }

  public void setArchived(Boolean archived) {
    this.archived = archived;
  }

  public void setReadOnly(Boolean readOnly) {
    this.readOnly = readOnly;
  }
}
