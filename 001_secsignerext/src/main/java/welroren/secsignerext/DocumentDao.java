package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WorkflDocument;

/**
 * Reads the documents of portfolios (table WorkflDocument).
 */
public class DocumentDao extends BusinessObjectDao {

  public DocumentDao(RequestContext context, UserSession user) {
    super(context, user);
  }

  /**
   * The documents of the portfolio in their order; with document types given, only the
   * documents of these types.
   */
  public List<WorkflDocument> findDocuments(Long portfolioId, List<Long> docTypeIds, Connection con)
      throws SQLException {
    WorkflDocument pattern = new WorkflDocument();
    pattern.setPortfolioId(portfolioId);
    pattern.setOrderBy("documentOrder, " + pattern.idColumn());
    List<WorkflDocument> documents = find(pattern, con);
    if (!docTypeIds.isEmpty()) {
      documents.removeIf(document -> !docTypeIds.contains(document.getDocType()));
    }
    return documents;
  }

  /** The document's signature, null for none; one longer than the limit gives a WorkflowException. */
  public static byte[] readSignature(WorkflDocument document, int maxLength) throws WorkflowException {
    byte[] signature = document.getSignature();
    if (signature != null && signature.length > maxLength) {
      throw new WorkflowException("The signature of document " + document.getDocId() + " is longer than "
          + maxLength + " bytes.");
    }
    return signature;
  }
}
