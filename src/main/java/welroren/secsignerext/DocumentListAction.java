/*
 * Holds a portfolio action's id and comment, handed to PortfolioAction, together with the
 * documents that action's history names.
 */
package welroren.secsignerext;

import java.util.List;

import welroren.workflow.bo.WorkflDocument;

/**
 * An action that names the documents its history records.
 */
public class DocumentListAction extends PortfolioAction {

  /**
   * The caller's list itself, not a copy, so later changes to it show through getDocuments.
   */
  private final List<WorkflDocument> documents;

  public DocumentListAction(int actionId, String comment, List<WorkflDocument> documents) {
    super(actionId, comment);
    this.documents = documents;
  }

  public List<WorkflDocument> getDocuments() {
    return documents;
  }
}
