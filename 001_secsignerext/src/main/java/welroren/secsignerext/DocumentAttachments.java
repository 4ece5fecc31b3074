package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfDocAccess;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * Selects the documents of a portfolio that a step may use.
 */
public final class DocumentAttachments {

  private DocumentAttachments() {
  }

  /**
   * The documents of the list (all documents of the portfolio when it is null), in order, that
   * the step may sign (when signableOnly) and view (when viewableOnly). A document without an
   * access row for the step (table WorkflPfDocAccess) may be both.
   */
  public static List<WorkflDocument> resolve(List<WorkflDocument> documents, WorkflPortfolio portfolio, Long stepId,
      boolean signableOnly, boolean viewableOnly, RequestContext ctx, Connection con) throws SQLException {
    if (documents == null) {
      documents = new DocumentDao(ctx, null).findDocuments(portfolio.getId(), Collections.emptyList(), con);
    }
    WorkflPfDocAccessDao accessDao = new WorkflPfDocAccessDao(ctx, null);
    List<WorkflDocument> resolved = new ArrayList<>();
    for (WorkflDocument document : documents) {
      WorkflPfDocAccess pattern = new WorkflPfDocAccess();
      pattern.setDocumentId(document.getDocId());
      pattern.setStepId(stepId);
      boolean signable = true;
      boolean viewable = true;
      for (WorkflPfDocAccess access : accessDao.findDocAccess(pattern, con)) {
        signable &= !BooleanUtil.isFalse(access.getSignable());
        viewable &= !BooleanUtil.isFalse(access.getViewable());
      }
      if ((!signableOnly || signable) && (!viewableOnly || viewable)) {
        resolved.add(document);
      }
    }
    return resolved;
  }
}
