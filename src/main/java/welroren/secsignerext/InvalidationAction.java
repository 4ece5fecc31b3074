package welroren.secsignerext;

import java.util.HashSet;
import java.util.List;

import welroren.workflow.bo.WorkflPortfolio;

/**
 * The invalidation of documents of a portfolio (status 33) with its reason; the documents are
 * those its history marks.
 */
public class InvalidationAction extends ExcludedDocumentsAction {

  public InvalidationAction(WorkflPortfolio portfolio, String reason, List<Long> documentIds) {
    super(33, reason, new HashSet<>(documentIds));
  }
}
