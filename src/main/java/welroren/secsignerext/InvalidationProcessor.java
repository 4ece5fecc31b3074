package welroren.secsignerext;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import welroren.user.bo.UserId;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflProtConf;
import welroren.workflow.bo.WorkflowConf;

/**
 * Writes the invalidation notes of the documents of one portfolio, each a PDF (see
 * {@link PdfDocument#createTextDocument}) that names the document, the portfolio with its status
 * and organisation, when and by whom the document was invalidated, the step, the reason and the
 * metadata given; of the step's signer it gives the name and e-mail address and the mobile number
 * only as the protection configuration logs them. The portfolio is the one the processor was made
 * with (see InvalidationFactory: a copy in status 33 modified at the invalidation date). A note's
 * lines are kept until {@link #reset}; {@link #finish} ends the run.
 */
public class InvalidationProcessor {

  private final WorkflPortfolio portfolio;
  private final WorkflowConf workflowConf;
  private final WorkflProtConf protectionConf;
  private final RequestContext context;
  private final Connection connection;
  private final List<String> lines = new ArrayList<>();
  private int notes;

  public InvalidationProcessor(WorkflPortfolio portfolio, WorkflowConf workflowConf, WorkflProtConf protectionConf,
      RequestContext context, Connection connection) {
    this.portfolio = portfolio;
    this.workflowConf = workflowConf;
    this.protectionConf = protectionConf;
    this.context = context;
    this.connection = connection;
  }

  /** The note on the document invalidated by the user at the step ("invalidation-note.pdf"). */
  public HttpResponse createInvalidationNote(WorkflPfStep step, WorkflDocument document, WflPfStepSigner signer,
      Long signerUserId, String reason, List<Map<String, Object>> metadata)
      throws WorkflowException, ApiException, SQLException {
    Date date = portfolio.getModifiedDate();
    UserId user = context.getUserIdService().getUserId(signerUserId, false);
    lines.add("Invalidation note");
    lines.add("");
    lines.add("Document: " + document.getFileName() + " (ID " + document.getId() + ")");
    lines.add("Portfolio: " + portfolio.getName() + " (ID " + portfolio.getId() + "), status " + portfolio.getStatus());
    lines.add("Organisation: " + StringUtil.nullToEmpty(context.getOrgName(workflowConf.getOrgId(), connection)));
    lines.add("Invalidated on: " + (date == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date)));
    lines.add("Invalidated by: " + (user == null ? "user " + signerUserId : user.getName()));
    lines.add("Step: " + step.getId());
    if (signer != null && protectionConf != null && Boolean.TRUE.equals(protectionConf.getLogNameAndEmail())) {
      lines.add("Signer: " + StringUtil.nullToEmpty(signer.getName()) + " " + StringUtil.nullToEmpty(signer.getEmail()));
    }
    if (signer != null && protectionConf != null && Boolean.TRUE.equals(protectionConf.getLogMobile())) {
      lines.add("Signer's mobile number: " + StringUtil.nullToEmpty(signer.getMobilePhoneNr()));
    }
    lines.add("Reason: " + StringUtil.nullToEmpty(reason));
    if (metadata != null && !metadata.isEmpty()) {
      lines.add("Metadata:");
      for (Map<String, Object> entry : metadata) {
        lines.add("  " + entry.get("key") + ": " + entry.get("value"));
      }
    }
    try {
      byte[] note = PdfDocument.createTextDocument(lines);
      notes++;
      return new HttpResponse(note, "invalidation-note.pdf");
    } catch (IOException e) {
      throw new WorkflowException("Cannot write the invalidation note of document " + document.getId() + ".", e);
    }
  }

  /** Drops the lines of the last note, so that the next note is of the next document alone. */
  public void reset() {
    lines.clear();
  }

  /** Ends the run: logs the number of notes written. */
  public void finish() {
    Log.info("Wrote " + notes + " invalidation notes for portfolio " + portfolio.getId() + ".");
    lines.clear();
    notes = 0;
  }
}
