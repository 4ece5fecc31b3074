package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Collection;
import java.util.Set;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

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

  // --- portfolio lists and mails

  /** The documents of the portfolios by portfolio id, in their order (the content is read either way). */
  public Map<Long, List<WorkflDocument>> loadDocumentsByPortfolios(Collection<Long> portfolioIds, boolean withContent,
      Connection con) throws SQLException {
    WorkflDocument pattern = new WorkflDocument();
    try {
      pattern.addCondition("workflPortfolioId", BusinessObject.IN, portfolioIds);
    } catch (DatabaseException e) {
      throw new SQLException(e.getMessage(), e);
    }
    pattern.setOrderBy("documentOrder, " + pattern.idColumn());
    Map<Long, List<WorkflDocument>> documents = new HashMap<>();
    for (WorkflDocument document : find(pattern, con)) {
      documents.computeIfAbsent(document.getPortfolioId(), id -> new ArrayList<>()).add(document);
    }
    return documents;
  }

  /** The documents made from the form instance. */
  public List<WorkflDocument> findByFormInstance(Long formInstanceId, Connection con) throws SQLException {
    WorkflDocument pattern = new WorkflDocument();
    pattern.setFormInstanceId(formInstanceId);
    return find(pattern, con);
  }

  /** The document's bytes; longer than the limit gives a DatabaseException. */
  public static byte[] readContent(WorkflDocument document, int maxLength) throws DatabaseException {
    byte[] data = document.getDocumentBytes();
    if (data != null && data.length > maxLength) {
      throw new DatabaseException("The document " + document.getDocId() + " is longer than " + maxLength + " bytes.");
    }
    return data;
  }

  /** The number of bytes of the documents and their signatures; 0 for none (null). */
  public static long getTotalSize(List<WorkflDocument> documents) {
    long size = 0;
    for (WorkflDocument document : documents == null ? List.<WorkflDocument>of() : documents) {
      size += document.getDocumentBytes() == null ? 0 : document.getDocumentBytes().length;
      size += document.getSignature() == null ? 0 : document.getSignature().length;
    }
    return size;
  }

  // --- refusal and invalidation

  /** The documents of the portfolio in their order (the content is read either way). */
  public List<WorkflDocument> findByPortfolioId(Long portfolioId, boolean withContent, Connection con)
      throws SQLException {
    return findDocuments(portfolioId, Collections.emptyList(), con);
  }

  /** The ids of the portfolio's documents. */
  public Set<Long> findIdsByPortfolioId(Long portfolioId, Connection con) throws SQLException {
    return new LinkedHashSet<>(findIds("SELECT workflDocumentId FROM WorkflDocument WHERE workflPortfolioId = ?", con,
        portfolioId));
  }

  /** The document of the id, null for none (the content is read either way). */
  public WorkflDocument findById(Long documentId, boolean withContent, Connection con) throws SQLException {
    WorkflDocument pattern = new WorkflDocument();
    pattern.setId(documentId);
    return findFirst(pattern, con);
  }

  /** Writes the values (see BusinessObject#update) to the documents the condition selects; their number. */
  public long update(WorkflDocument values, WorkflDocument condition, Connection con)
      throws SQLException, DatabaseException {
    return values.update(condition, con);
  }
}
