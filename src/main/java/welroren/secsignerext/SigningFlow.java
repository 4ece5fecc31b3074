package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import welroren.forms.bo.FormInstance;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfDocCheck;

/**
 * What the external signer of a step does: the forms to fill, the documents to upload and to
 * check, and whether the signature is approved by eID. A step of a portfolio has them
 * ({@link PortfolioSigningFlow}); a template step signed through a permalink has none but the
 * approval ({@link PermalinkSigningFlow}).
 */
public abstract class SigningFlow {

  private final Long portfolioId;
  private final Long pfStepId;
  private final Long templateStepId;
  private final RequestContext ctx;
  private final UserSession user;
  private final Connection con;

  protected SigningFlow(Long portfolioId, Long pfStepId, Long templateStepId, RequestContext ctx, UserSession user,
      Connection con) {
    this.portfolioId = portfolioId;
    this.pfStepId = pfStepId;
    this.templateStepId = templateStepId;
    this.ctx = ctx;
    this.user = user;
    this.con = con;
  }

  /** The form instances of the step. */
  public List<FormInstance> getForms() throws SQLException, DatabaseException {
    if (pfStepId == null) {
      return new ArrayList<>();
    }
    FormInstance pattern = new FormInstance();
    pattern.setPortfolioId(portfolioId);
    pattern.setStepId(pfStepId);
    return new PermalinkService(ctx, user).findMembers(pattern, con);
  }

  /** The form instances of the portfolio, of all steps. */
  public List<FormInstance> getDocumentForms() throws SQLException {
    if (portfolioId == null) {
      return new ArrayList<>();
    }
    FormInstance pattern = new FormInstance();
    pattern.setPortfolioId(portfolioId);
    return new PermalinkService(ctx, user).findMembers(pattern, con);
  }

  /** True when the portfolio asks for documents to upload: documents without content. */
  public boolean hasUploadRequests() throws SQLException {
    return portfolioId != null && DbQuery.first(con, "SELECT COUNT(*) FROM WorkflDocument WHERE workflPortfolioId = ?"
        + " AND data IS NULL", rs -> rs.getLong(1), portfolioId) > 0;
  }

  /** The documents the signer of the step must check, with their check items. */
  public List<CheckDocumentData> getCheckDocumentRequests() throws SQLException, DatabaseException {
    List<CheckDocumentData> requests = new ArrayList<>();
    if (pfStepId == null) {
      return requests;
    }
    WorkflPfDocCheck pattern = new WorkflPfDocCheck();
    pattern.setStepId(pfStepId);
    DocumentDao documents = new DocumentDao(ctx, user);
    for (WorkflPfDocCheck check : new PermalinkService(ctx, user).findMembers(pattern, con)) {
      WorkflDocument document = documents.findById(check.getDocumentId(), false, con);
      if (document == null) {
        throw new DatabaseException("The document " + check.getDocumentId() + " to check does not exist.");
      }
      requests.add(new CheckDocumentData(document.getTitle(), check.getCheckItems()));
    }
    return requests;
  }

  /** True when the step's signature is approved by eID (approval 6 or 7). */
  public boolean isEidSigned() {
    try {
      return new StepActionDao(ctx, user).findSigApprovalIds(templateStepId, con).stream()
          .anyMatch(StepActionDao.EID_ACCESS::contains);
    } catch (SQLException e) {
      throw new IllegalStateException("Cannot read the signature approvals of step " + templateStepId, e);
    }
  }
}
