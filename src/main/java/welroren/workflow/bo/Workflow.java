package welroren.workflow.bo;

import java.util.Date;

import welroren.secsignerext.BusinessObject;

/**
 * A workflow of an organisation (table Workflow), the template its portfolios are made from;
 * deleted ones stay as rows. A template has its short name, context and index in the context,
 * the inbox its mails arrive at, and who created it when.
 */
public class Workflow extends BusinessObject {

  private Long orgId;
  private Boolean deleted;
  // --- templates (WorkflowTemplateResource)
  private String shortName;
  private Long workflowContextId;
  private Long wrkflContextIndex;
  private Boolean template;
  private Boolean started;
  private Boolean finished;
  private Long emailInboxId;
  private Long createdBy;
  private Date dateCreated;
  // --- the external signer's wizard: the note of a template and its permalink
  private String templateNote;
  private String permalink;

  public void setWorkflowId(Long workflowId) {
    setId(workflowId);
  }

  public void setOrgId(Long orgId) {
    this.orgId = orgId;
  }

  public void setDeleted(Boolean deleted) {
    this.deleted = deleted;
  }

  // --- templates (WorkflowTemplateResource)

  public String getShortName() {
    return shortName;
  }

  public void setShortName(String shortName) {
    this.shortName = shortName;
  }

  public Long getContextId() {
    return workflowContextId;
  }

  public void setContextId(Long workflowContextId) {
    this.workflowContextId = workflowContextId;
  }

  /** The position of the template in its context's list. */
  public void setIndex(Long wrkflContextIndex) {
    this.wrkflContextIndex = wrkflContextIndex;
  }

  public void setTemplate(Boolean template) {
    this.template = template;
  }

  public void setStarted(Boolean started) {
    this.started = started;
  }

  public void setFinished(Boolean finished) {
    this.finished = finished;
  }

  public void setEmailInboxId(Long emailInboxId) {
    this.emailInboxId = emailInboxId;
  }

  public Long getCreatedBy() {
    return createdBy;
  }

  public void setCreatedBy(Long createdBy) {
    this.createdBy = createdBy;
  }

  public void setDateCreated(Date dateCreated) {
    this.dateCreated = dateCreated;
  }

  // --- the external signer's wizard

  public String getTemplateNote() {
    return templateNote;
  }

  public String getPermalink() {
    return permalink;
  }
}
