package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static welroren.secsignerext.WorkflowPortfolioListServiceTest.exec;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * The refusal service and the invalidation factory as the server's context hands them out for a
 * request, on portfolios of the test database (committed once; each test's changes are rolled back
 * unless mails of the executor need them). Users: sara (7001, starter, may process portfolios) and
 * tom (7002, signer of each step). Portfolios: 7101 to decline (comment "Wrong amount"), 7102 with
 * the PDFs a.pdf and b.pdf and notes.txt, 7103 for an approval, 7104 waiting for an approval
 * (reason "Mistake", document 7606), 7105 refused and resubmitted as 7107, 7106 with an invalidated
 * document and its report, 7108 waiting for an approval (reason "Mistake").
 */
class PortfolioRefusalHandlerTest {

  @RegisterExtension
  static final GreenMailExtension smtp = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort())
      .withPerMethodLifecycle(false);

  static final String PROCESS = "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.processPortfolio";
  static final ServiceFactory SARA = new ServiceFactory("rf-sara", 7001, "rf-sara", 1, 1, "en", Set.of(PROCESS), true);
  static final ServiceFactory TOM = new ServiceFactory("rf-tom", 7002, "rf-tom", 1, 1, "en", Set.of(), true);

  static RequestContext ctx;
  Connection con;

  @BeforeAll
  static void fixture() throws Exception {
    TestServer.start();
    TestServer.properties.setProperty("mail.smtp.host", "127.0.0.1");
    TestServer.properties.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
    ctx = RequestContext.getInstance();
    ctx.addSession(SARA);
    ctx.addSession(TOM);
    TestServer.addUser(7001, "rf-sara", 1);
    TestServer.addUser(7002, "rf-tom", 1);
    Connection c = ctx.openConnection();
    try {
      exec(c, "UPDATE UserAccount SET UserIdTypeId = 17 WHERE Id IN (7001, 7002)");
      exec(c, "INSERT INTO SecSignID (Id, OrgId, Name, UserIdId) VALUES (7701, 1, 'rf-sara@id', 7001),"
          + " (7702, 1, 'rf-tom@id', 7002)");
      exec(c, "INSERT INTO IdProfile (SecSignIdId, FirstName, LastName, EmailAddress) VALUES"
          + " (7701, 'Sara', 'Test', 'rf-sara@example.org'), (7702, 'Tom', 'Test', 'rf-tom@example.org')");
      exec(c, "INSERT INTO WorkflPortfolio (workflPortfolioId, statusId, portfolioState, workflPfStepId, name, ordered,"
          + " orgId, createdBy, startedBy, comment, resubmissionId) VALUES"
          + " (7101, 2, 2, 7201, 'Decline', TRUE, 1, 7001, 7001, 'Wrong amount', NULL),"
          + " (7102, 2, 2, 7202, 'Invalidate', TRUE, 1, 7001, 7001, NULL, NULL),"
          + " (7103, 2, 2, 7203, 'Approval', TRUE, 1, 7001, 7001, NULL, NULL),"
          + " (7104, 47, 2, 7204, 'Deny', TRUE, 1, 7001, 7001, NULL, NULL),"
          + " (7105, 45, 2, NULL, 'Refused', TRUE, 1, 7001, 7001, NULL, NULL),"
          + " (7106, 2, 2, NULL, 'Downloads', TRUE, 1, 7001, 7001, NULL, NULL),"
          + " (7107, 2, 2, NULL, 'Resubmitted', TRUE, 1, 7001, 7001, NULL, 7105),"
          + " (7108, 47, 2, NULL, 'Waiting', TRUE, 1, 7001, 7001, NULL, NULL)");
      exec(c, "INSERT INTO WorkflPfStep (workflPfStepId, workflPortfolioId, templateStepId, completed, skipped)"
          + " VALUES (7201, 7101, 7301, FALSE, FALSE), (7202, 7102, 7301, FALSE, FALSE),"
          + " (7203, 7103, 7301, FALSE, FALSE), (7204, 7104, 7301, FALSE, FALSE)");
      exec(c, "INSERT INTO WorkflStepAction (workflowStepId, wflActionTypeId) VALUES (7301, 1)");
      exec(c, "INSERT INTO WflPfStepSigner (wflPfStepSignerId, workflPfStepId, workflPortfolioId, userId, policy,"
          + " signerKind, active, name, email, signerOrder)"
          + " VALUES (7501, 7201, 7101, 7002, 1, 1, TRUE, 'Tom', 'rf-tom@example.org', 1),"
          + " (7502, 7202, 7102, 7002, 1, 1, TRUE, 'Tom', 'rf-tom@example.org', 1),"
          + " (7503, 7203, 7103, 7002, 1, 1, TRUE, 'Tom', 'rf-tom@example.org', 1),"
          + " (7504, 7204, 7104, 7002, 1, 1, TRUE, 'Tom', 'rf-tom@example.org', 1)");
      byte[] pdf = PdfDocument.createTextDocument(List.of("Original page"));
      exec(c, "INSERT INTO WorkflDocument (workflDocumentId, workflPortfolioId, documentOrder, fileName, data, valid)"
          + " VALUES (7601, 7101, 1, 'decline.pdf', ?, TRUE), (7602, 7102, 1, 'a.pdf', ?, TRUE),"
          + " (7603, 7102, 2, 'notes.txt', ?, TRUE), (7604, 7102, 3, 'b.pdf', ?, TRUE), (7605, 7103, 1, 'c.pdf', ?, TRUE),"
          + " (7606, 7104, 1, 'd.pdf', ?, TRUE), (7610, 7106, 1, 'old.pdf', ?, FALSE), (7611, 7106, 2, 'new.pdf', ?, TRUE)",
          pdf, pdf, "notes".getBytes(StandardCharsets.US_ASCII), pdf, pdf, pdf, pdf, pdf);
      exec(c, "INSERT INTO WorkflRevsnDoc (workflDocumentId, workflPortfolioId, fileName, data)"
          + " VALUES (7610, 7106, 'old-invalidation-report.pdf', ?)", pdf);
      exec(c, "INSERT INTO WorkflPfApproval (workflPfApprovalId, workflPortfolioId, workflPfStepId, approvalType)"
          + " VALUES (7801, 7104, 7204, 4), (7808, 7108, NULL, 4)");
      exec(c, "INSERT INTO WorkflApprovData (workflPfApprovalId, name, value) VALUES (7801, 'invalidatereasonfromsigner',"
          + " 'Mistake'), (7801, 'invalidatedocids', '[7606]'), (7808, 'invalidatereasonfromsigner', 'Mistake')");
      exec(c, "INSERT INTO WorkflPfRefuse (workflPortfolioId, newPortfolioId, refuseInfo)"
          + " VALUES (7105, 7107, '7601#|1#|Wrong page')");
    } finally {
      ctx.closeConnection(c);
    }
  }

  @AfterAll
  static void sessions() {
    ctx.removeSession(SARA.getSessionId());
    ctx.removeSession(TOM.getSessionId());
  }

  @BeforeEach
  void open() throws SQLException {
    con = ctx.openConnection();
  }

  @AfterEach
  void rollback() throws SQLException {
    con.rollback();
    ctx.closeConnection(con);
    RequestContext.release();
  }

  /** Starts a request of the session with the JSON body and returns its refusal service. */
  PortfolioRefusalService service(ServiceFactory session, String json) throws Exception {
    ctx.beginRequest();
    ctx.register(Connection.class, con);
    ctx.register(ServiceFactory.class, session);
    byte[] body = json.getBytes(StandardCharsets.UTF_8);
    ByteArrayInputStream in = new ByteArrayInputStream(("POST /x HTTP/1.1\r\nHost: localhost\r\nContent-Type:"
        + " application/json\r\nContent-Length: " + body.length + "\r\n\r\n" + json).getBytes(StandardCharsets.UTF_8));
    RequestParams params = new RequestParams(in);
    params.readBody(in);
    ctx.register(RequestParams.class, params);
    return ctx.getRefusalService();
  }

  void config(String... nameValues) throws SQLException {
    for (int i = 0; i < nameValues.length; i += 2) {
      exec(con, "INSERT INTO WorkflowConf (OrgId, Name, Value) VALUES (1, ?, ?)", nameValues[i], nameValues[i + 1]);
    }
  }

  Object one(String sql) throws SQLException {
    return DbQuery.first(con, sql, rs -> rs.getObject(1));
  }

  List<Object> list(String sql) throws SQLException {
    return DbQuery.list(con, sql, rs -> rs.getObject(1));
  }

  List<Long> actions(long portfolioId) throws SQLException {
    return DbQuery.list(con, "SELECT actionId FROM WorkflowHistory WHERE portfolioId = ? ORDER BY workflowHistoryId",
        rs -> rs.getLong(1), portfolioId);
  }

  WorkflPortfolio portfolio(long id) throws Exception {
    return ctx.getPortfolioService().getPortfolioChecked(id, false);
  }

  WorkflPfStep step(long id) throws Exception {
    return ctx.getStepManager().getPfStepById(id);
  }

  static int status(Throwable e) {
    return ((ApiException) e).getErrorCode();
  }

  static String text(byte[] pdf) throws Exception {
    try (PDDocument document = Loader.loadPDF(pdf)) {
      return new PDFTextStripper().getText(document);
    }
  }

  static MimeMessage mailTo(String address) throws Exception {
    for (MimeMessage m : smtp.getReceivedMessages()) {
      if (m.getAllRecipients()[0].toString().equals(address)) {
        return m;
      }
    }
    throw new AssertionError("No mail to " + address);
  }

  /** Job 1: a signer declines; the status with the portfolio's reason, the step's user, the mail to the starter. */
  @Test
  void declineSetsStatusAndMailsTheReason() throws Exception {
    smtp.purgeEmailFromAllMailboxes();
    config("workflow_declinable", "true", "declineReasonMandatory", "true", "informStarterOnCancel", "true",
        "defaultLanguageId", "1");
    try {
      PortfolioRefusalService service = service(TOM, "{\"declinereasonfromsigner\": \"Wrong amount\"}");
      service.refusePortfolio(portfolio(7101), step(7201));
      con.commit();
      assertEquals(4, one("SELECT statusId FROM WorkflPortfolio WHERE workflPortfolioId = 7101"));
      assertEquals("Wrong amount", one("SELECT portfolioStatusMsg FROM WorkflPortfolio WHERE workflPortfolioId = 7101"));
      assertEquals(7002L, one("SELECT processedByUserIdId FROM WorkflPfStep WHERE workflPfStepId = 7201"));
      assertEquals(List.of("4:7002"), DbQuery.list(con, "SELECT h.actionId, h.userId FROM WorkflowHistory h JOIN"
          + " WorkflNotesHistory n ON n.workflowHistoryId = h.workflowHistoryId WHERE h.portfolioId = 7101",
          rs -> rs.getLong(1) + ":" + rs.getLong(2)), "one history row of the actor with its notes");
      assertTrue(smtp.waitForIncomingEmail(20000, 1));
      MimeMessage mail = mailTo("rf-sara@example.org");
      assertEquals("Workflow cancelled: Decline", mail.getSubject());
      assertTrue(GreenMailUtil.getBody(mail).contains("rf-tom Wrong amount"), GreenMailUtil.getBody(mail));
    } finally {
      exec(con, "DELETE FROM WorkflowConf WHERE OrgId = 1");
      con.commit();
    }
  }

  /** Job 2: a rejection cancels the portfolio once the configured metadata are given. */
  @Test
  void rejectChecksTheMetadata() throws Exception {
    config("mandatoryMetaData", "contract");
    ApiException missing = assertThrows(ApiException.class, () -> service(SARA, "{\"metadata\": [{\"key\": \"contract\"}]}")
        .rejectPortfolio(portfolio(7103), step(7203), false));
    assertEquals(400, status(missing));
    service(SARA, "{\"metadata\": [{\"key\": \"contract\", \"value\": \"C-1\"}]}").rejectPortfolio(portfolio(7103),
        step(7203), false);
    assertEquals(19, one("SELECT statusId FROM WorkflPortfolio WHERE workflPortfolioId = 7103"));
  }

  /** Job 1 and 3 refused: no decline right, no reason, a foreign document, no invalidation right. */
  @Test
  void refusals() throws Exception {
    assertEquals(403, status(assertThrows(ApiException.class, () -> service(TOM, "{\"declinereasonfromsigner\": \"x\"}")
        .refusePortfolio(portfolio(7103), step(7203)))));
    config("workflow_declinable", "true", "declineReasonMandatory", "true");
    assertEquals(400, status(assertThrows(ApiException.class, () -> service(TOM, "{\"declinereasonfromsigner\": \" \"}")
        .refusePortfolio(portfolio(7103), step(7203)))));
    String request = "{\"invalidated\": true, \"invalidatedocids\": [7601]}";
    assertEquals(403, status(assertThrows(ApiException.class, () -> service(TOM, request)
        .refusePortfolio(portfolio(7102), step(7202)))));
    config("invalidateUser", "true");
    assertEquals(400, status(assertThrows(ApiException.class, () -> service(TOM, request)
        .refusePortfolio(portfolio(7102), step(7202)))));
    assertEquals(List.of(2, 2), list("SELECT statusId FROM WorkflPortfolio WHERE workflPortfolioId IN (7102, 7103)"));
  }

  /** Job 3: the note is prepended to the PDF, the text file only flagged; only history is written. */
  @Test
  void invalidationNoteInThePdf() throws Exception {
    config("invalidateUser", "true", "invalidateEntryInPdf", "true");
    service(TOM, "{\"invalidated\": \"\", \"invalidatedocids\": [7602, 7603], \"invalidatereasonfromsigner\":"
        + " \"Superseded\", \"metadata\": [{\"key\": \"ticket\", \"value\": \"T-9\"}]}")
        .refusePortfolio(portfolio(7102), step(7202));
    List<WorkflDocument> docs = new DocumentDao(ctx, null).findByPortfolioId(7102L, true, con);
    assertEquals(List.of("a-invalidated.pdf", "notes.txt", "b.pdf"),
        docs.stream().map(WorkflDocument::getFileName).collect(Collectors.toList()));
    assertEquals(List.of(true, true, false), docs.stream().map(WorkflDocument::isInvalidated).collect(Collectors.toList()));
    try (PDDocument pdf = Loader.loadPDF(docs.get(0).getDocumentBytes())) {
      assertEquals(2, pdf.getNumberOfPages());
      PDFTextStripper stripper = new PDFTextStripper();
      stripper.setEndPage(1);
      String note = stripper.getText(pdf);
      assertTrue(note.contains("Reason: Superseded") && note.contains("ticket: T-9") && note.contains("a.pdf"), note);
    }
    assertEquals(2, one("SELECT statusId FROM WorkflPortfolio WHERE workflPortfolioId = 7102"));
    assertEquals(List.of("33:Superseded"), DbQuery.list(con, "SELECT actionId, comment FROM WorkflowHistory"
        + " WHERE portfolioId = 7102", rs -> rs.getLong(1) + ":" + rs.getString(2)));
  }

  /** Job 3: a separate report per PDF, and the invalidation of all valid documents ends the workflow. */
  @Test
  void invalidationReportEndsTheWorkflow() throws Exception {
    config("invalidateUser", "true", "invalidateAllDocuments", "cancelWorkflow");
    service(TOM, "{\"invalidated\": true, \"invalidatedocids\": [7602, 7603, 7604], \"invalidatereasonfromsigner\":"
        + " \"Old\"}")
        .refusePortfolio(portfolio(7102), step(7202));
    assertEquals(List.of("a-invalidation-report.pdf", "b-invalidation-report.pdf"),
        list("SELECT fileName FROM WorkflRevsnDoc WHERE workflPortfolioId = 7102 ORDER BY workflDocumentId"));
    assertEquals(List.of("a.pdf", "notes.txt", "b.pdf"), list("SELECT fileName FROM WorkflDocument WHERE workflPortfolioId = 7102"
        + " AND valid = FALSE ORDER BY workflDocumentId"));
    assertEquals(33, one("SELECT statusId FROM WorkflPortfolio WHERE workflPortfolioId = 7102"));
    assertEquals("Old", one("SELECT portfolioStatusMsg FROM WorkflPortfolio WHERE workflPortfolioId = 7102"));
  }

  /** Job 4: the request waits for an approval (entries, mail, 47); the approval replays it. */
  @Test
  void invalidationApprovedReplaysTheRequest() throws Exception {
    smtp.purgeEmailFromAllMailboxes();
    config("invalidateUser", "true", "invalidateNeedsApproval", "true", "invalidateEntryInPdf", "true",
        "defaultLanguageId", "1");
    service(TOM, "{\"invalidated\": true, \"invalidatedocids\": [7605], \"invalidatereasonfromsigner\": \"Typo\","
        + " \"metadata\": [{\"key\": \"ticket\", \"value\": \"T-1\"}]}").refusePortfolio(portfolio(7103), step(7203));
    assertEquals(47, one("SELECT statusId FROM WorkflPortfolio WHERE workflPortfolioId = 7103"));
    assertEquals(List.of("4:7203"), DbQuery.list(con, "SELECT approvalType, workflPfStepId FROM WorkflPfApproval"
        + " WHERE workflPortfolioId = 7103", rs -> rs.getLong(1) + ":" + rs.getLong(2)));
    Map<String, String> details = service(TOM, "{}").getInvalidationApprovalDetails(portfolio(7103));
    assertEquals("Typo", details.get("invalidatereasonfromsigner"));
    assertEquals("[7605]", details.get("invalidatedocids"));
    assertTrue(details.get("metadata").contains("T-1"));
    assertTrue(smtp.waitForIncomingEmail(20000, 1));
    assertEquals("Approval needed: Approval", mailTo("rf-sara@example.org").getSubject());
    assertEquals(List.of(47L), actions(7103));

    service(SARA, "{}").approveInvalidation(portfolio(7103), step(7203));
    assertEquals(48, one("SELECT statusId FROM WorkflPortfolio WHERE workflPortfolioId = 7103"));
    assertEquals(0, one("SELECT COUNT(*) FROM WorkflApprovData d JOIN WorkflPfApproval a"
        + " ON a.workflPfApprovalId = d.workflPfApprovalId WHERE a.workflPortfolioId = 7103"));
    WorkflDocument doc = new DocumentDao(ctx, null).findById(7605L, true, con);
    assertEquals("c-invalidated.pdf", doc.getFileName());
    assertTrue(text(doc.getDocumentBytes()).contains("Reason: Typo"));
    assertEquals(List.of(47L, 33L), actions(7103), "no history for 48");
  }

  /** Job 4: a denial writes 49 with its history, drops the entries and tells the step's signer again. */
  @Test
  void invalidationDeniedMovesTheStepOn() throws Exception {
    smtp.purgeEmailFromAllMailboxes();
    config("invalidateUser", "true", "defaultLanguageId", "1");
    assertEquals(403, status(assertThrows(ApiException.class, () -> service(TOM, "{}")
        .denyInvalidation(portfolio(7104), step(7204)))), "no right to process the portfolio");
    assertEquals(403, status(assertThrows(ApiException.class, () -> service(SARA, "{}")
        .approveInvalidation(portfolio(7102), step(7202)))), "not waiting for an approval");
    try {
      service(SARA, "{}").denyInvalidation(portfolio(7104), step(7204));
      con.commit();
      assertEquals(49, one("SELECT statusId FROM WorkflPortfolio WHERE workflPortfolioId = 7104"));
      assertEquals(0, one("SELECT COUNT(*) FROM WorkflApprovData WHERE workflPfApprovalId = 7801"));
      assertEquals(List.of(49L), actions(7104));
      assertTrue(smtp.waitForIncomingEmail(20000, 1));
      assertEquals("Please sign: Deny", mailTo("rf-tom@example.org").getSubject());
    } finally {
      exec(con, "DELETE FROM WorkflowConf WHERE OrgId = 1");
      con.commit();
    }
  }

  /** Job 5: approval details, refusal details of a first and a resubmitted portfolio, approval and ending rules. */
  @Test
  void queries() throws Exception {
    PortfolioRefusalService service = service(TOM, "{\"invalidatedocids\": [7602, 7603]}");
    Map<String, String> approval = service.getInvalidationApprovalDetails(portfolio(7108));
    assertEquals("Mistake", approval.get("invalidatereasonfromsigner"));
    assertEquals("false", approval.get("terminateworkflow"));
    assertTrue(service.getInvalidationApprovalDetails(portfolio(7102)).isEmpty());
    assertEquals("7601#|1#|Wrong page", service.getRefusalDetails(portfolio(7105)).get("refuseinfo"));
    Map<String, Object> resubmitted = service.getRefusalDetails(portfolio(7107));
    assertEquals(7105L, resubmitted.get("resubmissionid"));
    assertEquals(7107L, resubmitted.get("newportfolioid"));
    assertTrue(service.getRefusalDetails(portfolio(7106)).isEmpty());

    config("invalidateAllDocuments", "askForApproval");
    assertFalse(service(TOM, "{\"invalidatedocids\": [7602, 7603]}").requiresInvalidationApproval(portfolio(7102)),
        "b.pdf stays valid");
    assertTrue(service(TOM, "{\"invalidatedocids\": [7602, 7603, 7604]}").requiresInvalidationApproval(portfolio(7102)));
    assertFalse(service(TOM, "{\"invalidatedocids\": [7602, 7603, 7604]}").terminatesWorkflow(portfolio(7102)));
    config("invalidateEndsWorkflow", "true");
    assertTrue(service(TOM, "{\"invalidatedocids\": [7602]}").terminatesWorkflow(portfolio(7102)));
  }

  /** Job 6: only valid documents; the reports of the invalidated ones while the notes go into zip archives. */
  @Test
  void downloadHelpers() throws Exception {
    List<WorkflDocument> docs = new DocumentDao(ctx, null).findByPortfolioId(7106L, true, con);
    PortfolioRefusalService service = service(TOM, "{}");
    assertEquals(List.of(7611L), service.filterValidDocuments(docs).stream().map(DocumentRecord::getId)
        .collect(Collectors.toList()));
    assertFalse(service.isInvalidationNoteInZipArchives());
    assertTrue(service.getRevisionDocsCopy(docs).isEmpty());
    config("invalidateDownloadNoteInZipArchives", "true");
    service = service(TOM, "{}");
    assertTrue(service.isInvalidationNoteInZipArchives());
    List<DocumentRecord> reports = service.getRevisionDocsCopy(docs);
    assertEquals(1, reports.size());
    assertEquals("old-invalidation-report.pdf", WorkflowListBase.toMap((BusinessObject) reports.get(0)).get("filename"));
    config("invalidateEntryInPdf", "true");
    assertTrue(service(TOM, "{}").getRevisionDocsCopy(docs).isEmpty(), "the notes are in the PDFs");
  }

  /** Job 7: the processor works on a copy in status 33 with the org's workflow and protection config. */
  @Test
  void invalidationProcessorOnACopy() throws Exception {
    exec(con, "INSERT INTO WorkflProtConf (orgId, logNameAndEmail, logMobile) VALUES (1, TRUE, FALSE)");
    exec(con, "UPDATE Organization SET ShortName = 'Acme' WHERE Id = 1");
    service(TOM, "{}");
    WorkflPortfolio pf = portfolio(7102);
    Date date = new Date(1700000000000L);
    InvalidationProcessor processor = ctx.getInvalidationFactory().createInvalidation(pf, date);
    WorkflDocument doc = new DocumentDao(ctx, null).findById(7602L, true, con);
    String note = text(processor.createInvalidationNote(step(7202), doc,
        ctx.getStepManager().findStepSignerOrDefault(pf, step(7202), true), 7002L, "Why", List.of()).getContent());
    assertTrue(note.contains("status 33") && note.contains("Organisation: Acme") && note.contains("rf-tom")
        && note.contains(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date))
        && note.contains("Signer: Tom rf-tom@example.org"), note);
    assertEquals(2, pf.getStatus(), "the given portfolio is not changed");
    processor.reset();
    String next = text(processor.createInvalidationNote(step(7202), doc, null, 7002L, "Second", List.of()).getContent());
    assertFalse(next.contains("Why"), "reset starts a new note");
  }
}
