/*
 * Holds the notes in force at one history row: the portfolio and step notes, plus one note with
 * its author and date. All of them are filled only through setters.
 */
package welroren.workflow.bo;

import java.util.Date;

import welroren.secsignerext.BusinessObject;

/**
 * The notes of the portfolio and step at a history row (table WorkflNotesHistory).
 */
public class WorkflNotesHistory extends BusinessObject {

  private Long workflowHistoryId;
  private String portfolioNote;
  private String stepNote;
  /**
   * The author is held as a Long id. noteDate is whatever the caller passes and is not stamped
   * here.
   */
  private Long noteAuthor;
  private String note;
  private Date noteDate;

  public void setWorkflowHistoryId(Long workflowHistoryId) {
    this.workflowHistoryId = workflowHistoryId;
  }

  public void setPortfolioNote(String portfolioNote) {
    this.portfolioNote = portfolioNote;
  }

  public void setStepNote(String stepNote) {
    this.stepNote = stepNote;
  }

  public void setNoteAuthor(Long noteAuthor) {
    this.noteAuthor = noteAuthor;
  }

  public void setNote(String note) {
    this.note = note;
  }

  public void setNoteDate(Date noteDate) {
    this.noteDate = noteDate;
  }
}
