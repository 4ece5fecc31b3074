package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfDocAccess;
import welroren.user.bo.UserId;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * Selects the documents of a portfolio that a step may use, and builds the files that the workflow
 * mails attach: the documents, their signatures, a report of the signatures and the protocol of the
 * portfolio's history, one by one or in a zip.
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

  // --- workflow mails

  /** The states of a step whose status mails attach files. */
  public enum StepStatus {
    ACTIVE, FINISHED, CANCELLED, ERROR;

    /** The state that the portfolio status gives. */
    public static StepStatus fromStatus(int status) {
      switch (PortfolioStatusText.toPortfolioState(status)) {
        case PortfolioStatusText.STATE_FINISHED:
          return FINISHED;
        case PortfolioStatusText.STATE_CANCELLED:
          return CANCELLED;
        case PortfolioStatusText.STATE_ERROR:
        case PortfolioStatusText.STATE_DELETED:
          return ERROR;
        default:
          return ACTIVE;
      }
    }
  }

  /** Who a status mail goes to. */
  public enum ParticipantRole {
    SIGNER, EXTERNAL, STARTER, MANAGER, OBSERVER
  }

  /** The file names of the documents. */
  public static List<String> getDocumentNames(List<WorkflDocument> documents) {
    return documents.stream().map(WorkflDocument::getFileName).collect(Collectors.toList());
  }

  /**
   * The files of the portfolio asked for in one zip ("portfolio-&lt;id&gt;.zip"); see
   * {@link #buildAttachments}. Whether the portfolio is archived after signing does not change them.
   */
  public static AttachmentFile buildZipAttachment(Long portfolioId, Long stepId, WflPfStepSigner signer,
      Map<String, AttachmentFile> prepared, boolean allDocuments, boolean addDocuments, boolean addSignatures,
      boolean addReport, boolean addProtocol, boolean archiveAfterSigning,
      Set<NotificationKey<Long, String, DocumentType>> mailed, boolean visibleOnly, RequestContext ctx, Connection con)
      throws SQLException, IOException {
    ByteArrayOutputStream zip = new ByteArrayOutputStream();
    try (ZipOutputStream out = new ZipOutputStream(zip)) {
      for (AttachmentFile file : buildAttachments(portfolioId, stepId, signer, prepared, allDocuments, addDocuments,
          addSignatures, addReport, addProtocol, mailed, visibleOnly, ctx, con)) {
        out.putNextEntry(new ZipEntry(file.getFileName()));
        out.write(file.getData());
        out.closeEntry();
      }
    }
    return new AttachmentFile("portfolio-" + portfolioId + ".zip", zip.toByteArray());
  }

  /**
   * The files of the portfolio asked for: its documents and their signatures (".p7s"), the report
   * ("report.txt") and the protocol ("protocol.txt"). With a step and not all documents, only the
   * documents the step may view; when visibleOnly, no invalidated ones. The files are kept in
   * prepared for later calls and added to mailed. The signer does not change them.
   */
  public static List<AttachmentFile> buildAttachments(Long portfolioId, Long stepId, WflPfStepSigner signer,
      Map<String, AttachmentFile> prepared, boolean allDocuments, boolean addDocuments, boolean addSignatures,
      boolean addReport, boolean addProtocol, Set<NotificationKey<Long, String, DocumentType>> mailed,
      boolean visibleOnly, RequestContext ctx, Connection con) throws SQLException {
    List<WorkflDocument> documents = new DocumentDao(ctx, null).findDocuments(portfolioId, Collections.emptyList(), con);
    if (stepId != null && !allDocuments) {
      documents = resolve(documents, null, stepId, false, true, ctx, con);
    }
    if (visibleOnly) {
      documents.removeIf(document -> BooleanUtil.isFalse(document.getValid()));
    }
    List<AttachmentFile> files = new ArrayList<>();
    StringBuilder report = new StringBuilder();
    for (WorkflDocument document : documents) {
      if (addDocuments && document.getDocumentBytes() != null) {
        files.add(file(prepared, document.getId(), document.getFileName(), document.getDocumentBytes(),
            DocumentType.DOCUMENT, mailed));
      }
      if (addSignatures && document.getSignature() != null) {
        files.add(file(prepared, document.getId(), document.getFileName() + ".p7s", document.getSignature(),
            DocumentType.SIGNATURE, mailed));
      }
      report.append(document.getFileName()).append(": ")
          .append(document.getSignature() == null ? "not signed" : "signed").append('\n');
    }
    if (addReport) {
      files.add(file(prepared, null, "report.txt", report.toString().getBytes(StandardCharsets.UTF_8),
          DocumentType.REPORT, mailed));
    }
    if (addProtocol) {
      String protocol = String.join("\n", DbQuery.list(con, "SELECT stepId, actionId, userName, comment"
          + " FROM WorkflowHistory WHERE portfolioId = ? ORDER BY workflowHistoryId", rs -> "step " + rs.getObject(1)
          + ": action " + rs.getObject(2) + " by " + rs.getString(3)
          + (rs.getString(4) == null ? "" : " (" + rs.getString(4) + ")"), portfolioId));
      files.add(file(prepared, null, "protocol.txt", protocol.getBytes(StandardCharsets.UTF_8), DocumentType.PROTOCOL,
          mailed));
    }
    return files;
  }

  private static AttachmentFile file(Map<String, AttachmentFile> prepared, Long documentId, String name, byte[] data,
      DocumentType type, Set<NotificationKey<Long, String, DocumentType>> mailed) {
    mailed.add(new NotificationKey<>(documentId, name, type));
    return prepared.computeIfAbsent(type + ":" + documentId + ":" + name, key -> new AttachmentFile(name, data));
  }

  // --- refusal and invalidation

  /**
   * The name of the user that an action of the user attaches for its mails (see
   * PortfolioAction#setAttachments); null for an unknown user, e.g. an external one (negative id).
   */
  public static String forUser(Long userId, RequestContext ctx, Connection con) throws ApiException {
    UserId user = ctx.getUserIdService().getUserId(userId, false);
    return user == null ? null : user.getName();
  }
}
