package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflRevsnDoc;

/**
 * Stores and reads the documents kept beside portfolio documents (table WorkflRevsnDoc), e.g. the
 * reports of their invalidation.
 */
public class RevisionDocumentLoader extends BusinessObjectDao {

  public RevisionDocumentLoader(RequestContext context, UserSession user) {
    super(context, user);
  }

  /** Stores the file as the report of the invalidation of the document at the step, made by the user at the date. */
  public void saveInvalidationReport(HttpResponse report, WorkflPfStep step, WorkflDocument document,
      WorkflPortfolio portfolio, Date date, Long userId, Connection con) throws WorkflowException, SQLException {
    WorkflRevsnDoc revision = new WorkflRevsnDoc();
    revision.setDocumentId(document.getId());
    revision.setPortfolioId(portfolio.getId());
    revision.setStepId(step.getId());
    revision.setFileName(report.getFileName());
    revision.setData(report.getContent());
    revision.setCreatedBy(userId);
    revision.setCreated(date);
    try {
      revision.insert(con);
    } catch (DatabaseException e) {
      throw new WorkflowException("Cannot store the invalidation report of document " + document.getId() + ".", e);
    }
  }

  /** The latest document kept beside the document, null for none. */
  public WorkflRevsnDoc findByDocumentId(Long documentId, Connection con) throws SQLException {
    WorkflRevsnDoc pattern = new WorkflRevsnDoc();
    pattern.setDocumentId(documentId);
    pattern.setOrderBy(pattern.idColumn() + " DESC");
    return findFirst(pattern, con);
  }
}
