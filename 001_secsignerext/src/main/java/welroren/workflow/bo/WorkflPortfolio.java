package welroren.workflow.bo;

import java.util.Date;

import welroren.secsignerext.BusinessObject;

/**
 * A workflow portfolio (table WorkflPortfolio): its status, current step, order of the steps and
 * note.
 */
public class WorkflPortfolio extends BusinessObject {

  private Integer statusId;
  private Long workflPfStepId;
  private Long workflowId;
  private String name;
  private Boolean ordered;
  private Boolean uriMultiUse;
  private Long ownerId;
  private Date created;
  private String comment;
  private String note;
  private Long noteAuthor;
  private Date noteDate;

  public Integer getStatus() {
    return statusId;
  }

  public Long getWorkflowPortfolioStepId() {
    return workflPfStepId;
  }

  public Long getWorkflowId() {
    return workflowId;
  }

  public String getName() {
    return name;
  }

  public Boolean isOrdered() {
    return ordered;
  }

  public Boolean isUriMultiUse() {
    return uriMultiUse;
  }

  public Long getOwnerId() {
    return ownerId;
  }

  public Date getCreated() {
    return created;
  }

  public String getComment() {
    return comment;
  }

  public String getNote() {
    return note;
  }

  public Long getNoteAuthor() {
    return noteAuthor;
  }

  public Date getNoteDate() {
    return noteDate;
  }
}
