/*
 * Runs the portfolio service, as the request context hands it out, against one shared fixture of
 * users, groups, portfolios, steps, signers, documents and approvals. The static fixture method
 * inserts these rows once on its own connection. Each test then opens a fresh connection, and
 * `service` starts a request that registers that connection and a session. The test's changes are
 * rolled back afterwards. So `service` may only be called between `open` and `rollback`, and every
 * service a test creates works on the same uncommitted rows. One test commits so the mails and
 * their history can be checked, and it removes its configuration rows again in a `finally` block.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * The portfolio service as the server's context hands it out for a request, on portfolios of the
 * test database (committed once; each test's changes are rolled back). Users (names with "wf-"): carol
 * (9001, starter), dave (9002, signer), erin (9003, member of the managing group 9900), frank (9004, in
 * the observing directory group 9800). Portfolios: 9101 started by carol (dave signs its step 9201, an external its
 * step 9202), 9102 created by carol, 9103 deleted, 9104 of alice managed and observed by the groups,
 * 9105 of org 2, 9106 unordered (dave signs 9206), 9107 where dave processed 9207 and signs 9208 on the
 * same document, 9108 waiting for an approval, 9110 for the action.
 */
class WorkflowPortfolioListServiceTest {

  /**
   * One SMTP server with a dynamic port serves the whole class, because
   * `withPerMethodLifecycle(false)` is set. Received mails therefore pile up across tests, and a
   * test that counts mails has to purge them first.
   */
  @RegisterExtension
  static final GreenMailExtension smtp = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort())
      .withPerMethodLifecycle(false);

  /**
   * The numeric ids of CAROL and DAVE match the users 9001 and 9002 added in the fixture. Only
   * ALICE carries the "*" entry: the tests show her reading the organisation's whole list, while
   * BOB, without it, gets his own empty list or a 403.
   */
  static final ServiceFactory CAROL = new ServiceFactory("pl-carol", 9001, "carol", 1, 1, "en", Set.of(), true);
  static final ServiceFactory DAVE = new ServiceFactory("pl-dave", 9002, "dave", 1, 1, "en", Set.of(), true);
  static final ServiceFactory ALICE = new ServiceFactory("pl-alice", 1, "alice", 1, 1, "en", Set.of("*"), true);
  static final ServiceFactory BOB = new ServiceFactory("pl-bob", 3, "bob", 1, 1, "en", Set.of(), true);

  /**
   * The context is static and shared by all tests; the connection is replaced for each test by
   * `open`.
   */
  static RequestContext ctx;
  Connection con;

  @BeforeAll
  static void fixture() throws Exception {
    // The server must be started before its properties are changed and before the context is taken
    // from it.
    TestServer.start();
    // Points the server's outgoing mail at the local GreenMail port, so the finishing action's
    // mails can be read back.
    TestServer.properties.setProperty("mail.smtp.host", "127.0.0.1");
    TestServer.properties.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
    ctx = RequestContext.getInstance();
    String[] names = {"wf-carol", "wf-dave", "wf-erin", "wf-frank"};
    for (int i = 0; i < names.length; i++) {
      TestServer.addUser(9001 + i, names[i], 1);
    }
    Connection c = ctx.openConnection();
    try {
      exec(c, "UPDATE UserAccount SET UserIdTypeId = 17 WHERE Id BETWEEN 9001 AND 9004");
      // Organisation 2 exists only so that portfolio 9105 can belong to another organisation. That
      // portfolio is left out of alice's organisation list and gives 403 in the organisation
      // check.
      exec(c, "INSERT INTO Organization (Id, DefaultLanguage) VALUES (2, 'en')");
      for (int i = 0; i < names.length; i++) {
        exec(c, "INSERT INTO SecSignID (Id, OrgId, Name, UserIdId) VALUES (" + (9701 + i) + ", 1, '" + names[i] + "@id', "
            + (9001 + i) + ")");
        exec(c, "INSERT INTO IdProfile (SecSignIdId, FirstName, LastName, EmailAddress) VALUES (" + (9701 + i) + ", '"
            + names[i] + "', 'Test', '" + names[i] + "@example.org')");
      }
      // Erin becomes a manager of 9104 only through membership of group 9900, which the manager
      // row below names.
      exec(c, "INSERT INTO UserGroup (Id, OrgId, Name) VALUES (9900, 1, 'Managers')");
      exec(c, "INSERT INTO UserRole (UserGroupId, UserId) VALUES (9900, 9003)");
      // Frank is placed in directory group 9800, which observes 9104; he is reached only through
      // this entry.
      exec(c, "INSERT INTO ExtDirEntry (orgId, dirType, userId, secSignId, genericUserGroupId, active)"
          + " VALUES (1, 14, 9004, 'wf-frank@id', 9800, TRUE)");
      // Carol (9001) created 9101, 9102, 9103, 9108 and 9110. Her own list keeps 9103, the row
      // with status 8 and state 6, out of the normal result; that row appears only with
      // `deleted=true`. 9102 has no starter, which makes it the only row in the `started=false`
      // list.
      exec(c, "INSERT INTO WorkflPortfolio (workflPortfolioId, statusId, portfolioState, workflPfStepId, name, ordered,"
          + " orgId, createdBy, startedBy) VALUES (9101, 2, 2, 9201, 'Lease', TRUE, 1, 9001, 9001),"
          + " (9102, 1, 1, NULL, 'Draft', TRUE, 1, 9001, NULL), (9103, 8, 6, NULL, 'Old', TRUE, 1, 9001, 9001),"
          + " (9104, 2, 2, 9204, 'Shared', TRUE, 1, 1, 1), (9105, 2, 2, NULL, 'Foreign', TRUE, 2, 1, 1),"
          + " (9106, 2, 2, NULL, 'Open', FALSE, 1, 1, 1), (9107, 2, 2, 9208, 'Twice', TRUE, 1, 1, 1),"
          + " (9108, 47, 2, NULL, 'Waiting', TRUE, 1, 9001, 9001), (9110, 2, 2, 9210, 'Deal', TRUE, 1, 9001, 9001)");
      // Step 9209 belongs to 9101 but gets no signer row. It is the step that yields 404 in
      // `startChecks`, and it is the new current step in `statusWrittenAndReadBack`. Step 9207 is
      // already completed and processed by dave.
      exec(c, "INSERT INTO WorkflPfStep (workflPfStepId, workflPortfolioId, templateStepId, completed, skipped,"
          + " processedByUserIdId) VALUES (9201, 9101, 9301, FALSE, FALSE, NULL), (9202, 9101, 9301, FALSE, FALSE, NULL),"
          + " (9204, 9104, 9301, FALSE, FALSE, NULL), (9206, 9106, 9301, FALSE, FALSE, NULL),"
          + " (9207, 9107, 9301, TRUE, FALSE, 9002), (9208, 9107, 9301, FALSE, FALSE, NULL),"
          + " (9209, 9101, 9301, FALSE, FALSE, NULL), (9210, 9110, 9301, FALSE, FALSE, NULL)");
      // All steps share template step 9301. This single action row therefore gives 9207 and 9208
      // the same action, which is what the same-signer rule compares.
      exec(c, "INSERT INTO WorkflStepAction (workflowStepId, wflActionTypeId) VALUES (9301, 1)");
      // Dave is the user on every row except 9502. That row has no user id, only an e-mail address
      // and a name; it is the external signer of step 9202.
      exec(c, "INSERT INTO WflPfStepSigner (wflPfStepSignerId, workflPfStepId, workflPortfolioId, userId, policy,"
          + " signerKind, active, email, name) VALUES (9501, 9201, 9101, 9002, 1, 1, TRUE, NULL, NULL),"
          + " (9502, 9202, 9101, NULL, 3, NULL, TRUE, 'ext@example.org', 'Eve'),"
          + " (9506, 9206, 9106, 9002, 1, 1, TRUE, NULL, NULL), (9507, 9207, 9107, 9002, 1, 1, TRUE, NULL, NULL),"
          + " (9508, 9208, 9107, 9002, 1, 1, TRUE, NULL, NULL), (9510, 9210, 9110, 9002, 1, 1, TRUE, NULL, NULL)");
      // Only row 9510 gets a `signerOrder`, and it is the signer on the portfolio that the
      // finishing action completes.
      exec(c, "UPDATE WflPfStepSigner SET signerOrder = 1 WHERE wflPfStepSignerId = 9510");
      // This pattern is not externally visible. Attached to `annex.pdf` (9602), it makes the
      // document that the external of step 9202 cannot see.
      exec(c, "INSERT INTO WorkflDocPattern (workflDocPatternId, externalVisible, externalSignable) VALUES (9651, FALSE, TRUE)");
      // The five `?` placeholders are bound in order to the five `pdf()` arrays passed after the
      // SQL.
      exec(c, "INSERT INTO WorkflDocument (workflDocumentId, workflPortfolioId, documentOrder, fileName, data, patternId)"
          + " VALUES (9601, 9101, 1, 'lease.pdf', ?, NULL), (9602, 9101, 2, 'annex.pdf', ?, 9651),"
          + " (9606, 9106, 1, 'open.pdf', ?, NULL), (9607, 9107, 1, 'twice.pdf', ?, NULL),"
          + " (9610, 9110, 1, 'deal.pdf', ?, NULL)", pdf(), pdf(), pdf(), pdf(), pdf());
      // The annotation asks the external step 9202 to sign on 9602, which its pattern hides from
      // externals. This is the 409 "annotation" case in `startChecks`.
      exec(c, "INSERT INTO WflPfDocSigAnnot (workflPortfolioId, workflPfStepId, workflDocumentId, pageNumber)"
          + " VALUES (9101, 9202, 9602, 1)");
      exec(c, "INSERT INTO WorkflPfManager (workflPortfolioId, userGroupId) VALUES (9104, 9900)");
      exec(c, "INSERT INTO WorkflPfObserver (workflPortfolioId, genericUserGroupId) VALUES (9104, 9800)");
      // Approval 9801 gives carol's waiting portfolio 9108 the type and data that her list reads
      // back. Approval 9810 on 9110 is the one the finishing action must delete, down to a count
      // of 0.
      exec(c, "INSERT INTO WorkflPfApproval (workflPfApprovalId, workflPortfolioId, workflPfStepId, approvalType)"
          + " VALUES (9801, 9108, 9201, 4), (9810, 9110, 9210, 4)");
      exec(c, "INSERT INTO WorkflApprovData (workflPfApprovalId, name, value) VALUES (9801, 'reason', 'typo')");
      // The closure for 9110 fires on finish and adds documents. That produces the archive mail,
      // with multipart content, in the finishing test.
      exec(c, "INSERT INTO WorkflPfClosure (workflPortfolioId, emailAddress, addDocuments, onFinish, onWithdraw)"
          + " VALUES (9110, 'archive@example.org', TRUE, TRUE, FALSE)");
    } finally {
      // The connection is closed in `finally`, so it is handed back even when one of the inserts
      // fails.
      ctx.closeConnection(c);
    }
  }

  /**
   * A short ASCII byte array that starts with the PDF header, enough for document rows that only
   * need content in `data`.
   */
  static byte[] pdf() {
    return "%PDF-1.4 test".getBytes(StandardCharsets.US_ASCII);
  }

  static void exec(Connection c, String sql, Object... values) throws SQLException {
    // Binds the values in order through `BusinessObject.bind`, then runs a single update. The
    // try-with-resources statement closes the statement even when the update fails.
    try (PreparedStatement ps = c.prepareStatement(sql)) {
      BusinessObject.bind(ps, Arrays.asList(values));
      ps.executeUpdate();
    }
  }

  @BeforeEach
  void open() throws SQLException {
    // A new connection for each test. Every request started by `service` during the test registers
    // this same connection.
    con = ctx.openConnection();
  }

  @AfterEach
  void rollback() throws SQLException {
    // Rolling back removes everything the test wrote on `con`, including config rows, so later
    // tests see only the fixture. Rows already committed by a test are not undone here.
    con.rollback();
    ctx.closeConnection(con);
    RequestContext.release();
  }

  /** Starts a request of the session (with the query, if any) and returns its portfolio service. */
  WorkflowPortfolioService service(ServiceFactory session, String query) throws Exception {
    // Each call begins a new request. A test that changes config or rows between two calls
    // therefore gets a service built after the change, as `portfoliosToSign` and `startChecks`
    // rely on.
    ctx.beginRequest();
    ctx.register(Connection.class, con);
    ctx.register(ServiceFactory.class, session);
    if (query != null) {
      // The query is wrapped in a minimal raw HTTP request for `RequestParams` to parse. For
      // example, "deleted=true" becomes "GET /x?deleted=true HTTP/1.1" followed by a Host header
      // and an empty line.
      ctx.register(RequestParams.class, new RequestParams(new ByteArrayInputStream(
          ("GET /x?" + query + " HTTP/1.1\r\nHost: localhost\r\n\r\n").getBytes(StandardCharsets.US_ASCII))));
    }
    return ctx.getPortfolioService();
  }

  void config(String... nameValues) throws SQLException {
    // Takes the arguments as name/value pairs for organisation 1. For example, ("a", "true", "b",
    // "true") inserts two rows. An odd count fails with an index error on the missing value.
    for (int i = 0; i < nameValues.length; i += 2) {
      exec(con, "INSERT INTO WorkflowConf (OrgId, Name, Value) VALUES (1, ?, ?)", nameValues[i], nameValues[i + 1]);
    }
  }

  Object one(String sql) throws SQLException {
    // Returns the first column of the first row, as read by `DbQuery.first`.
    return DbQuery.first(con, sql, rs -> rs.getObject(1));
  }

  static int status(Throwable e) {
    // Callers pass the exception returned by `assertThrows(ApiException.class, ...)`, so the cast
    // holds.
    return ((ApiException) e).getErrorCode();
  }

  /** Job 1: started, unstarted, deleted and created-only lists; managed and observed through groups; the org. */
  @Test
  @SuppressWarnings("unchecked")
  void portfoliosStartedManagedObservedAndOfTheOrg() throws Exception {
    // Both options are needed for this list: the unstarted 9102 appears among carol's portfolios,
    // and each entry carries its documents' file names.
    config("show_unstarted_workflows_in_startedworklow_list", "true", "showdocname_in_startedworkflow_list", "true");
    Map<String, Object> own = service(CAROL, null).loadPortfolioData(9001L, null);
    assertEquals(Set.of("9101", "9102", "9108"), own.keySet());
    Map<String, Object> lease = (Map<String, Object>) own.get("9101");
    assertEquals("Lease", lease.get("portfolioname"));
    assertEquals("wf-carol", lease.get("startedbyusername"));
    assertEquals(List.of("lease.pdf", "annex.pdf"), ((List<Map<String, Object>>) lease.get("docs")).stream()
        .map(d -> d.get("filename")).collect(java.util.stream.Collectors.toList()));
    Map<String, Object> waiting = (Map<String, Object>) own.get("9108");
    assertEquals(4L, ((List<Map<String, Object>>) waiting.get("workflowapproval")).get(0).get("approvaltype"));
    assertEquals("typo", ((List<Map<String, Object>>) waiting.get("workflowapprovaldata")).get(0).get("value"));

    // The query string switches the same call to other lists. `deleted=true` returns only 9103,
    // and `started=false` returns only 9102.
    assertEquals(Set.of("9103"), service(CAROL, "deleted=true").loadPortfolioData(9001L, null).keySet());
    assertEquals(Set.of("9102"), service(CAROL, "started=false").loadPortfolioData(9001L, null).keySet());
    Map<String, Object> managed = service(new ServiceFactory("pl-erin", 9003, "erin", 1, 1, "en", Set.of(), true), null)
        .loadPortfolioData(9003L, null);
    // The user id asked for comes back as `managedbyuserid` even though erin is a manager only
    // through group 9900.
    assertEquals(9003L, ((Map<String, Object>) managed.get("9104")).get("managedbyuserid"));
    Map<String, Object> observed = service(new ServiceFactory("pl-frank", 9004, "frank", 1, 1, "en", Set.of(), true),
        null).loadPortfolioData(9004L, null);
    assertEquals(9004L, ((Map<String, Object>) observed.get("9104")).get("observedbyuserid"));

    // The organisation list leaves out the deleted 9103 and 9105, which belongs to organisation 2.
    Set<String> org = service(ALICE, null).loadSettingsData(null).keySet();
    assertTrue(org.containsAll(Set.of("9101", "9102", "9104", "9106")), org.toString());
    assertFalse(org.contains("9103") || org.contains("9105"), org.toString());
    assertTrue(service(BOB, null).loadSettingsData(null).isEmpty(), "without the right: the own list");
    // BOB may not load another user's list (9001), so the call fails with 403.
    assertEquals(403, status(assertThrows(ApiException.class, () -> service(BOB, null).loadPortfolioData(9001L, null))));
  }

  /** Job 1: the portfolios to sign, ordered and unordered, with the same-signer rule. */
  @Test
  @SuppressWarnings("unchecked")
  void portfoliosToSign() throws Exception {
    // Without `forbid_same_signer`, dave is listed on every portfolio where he signs a step that
    // is not completed, 9107 included.
    assertTrue(service(DAVE, null).loadPortfolioDataFiltered(9002L, false, null).keySet()
        .containsAll(Set.of("9101", "9106", "9107")), "signer of a step not completed");
    config("forbid_same_signer", "true", "showdocname_in_sigrequest_list", "true");
    Map<String, Object> toSign = service(DAVE, null).loadPortfolioDataFiltered(9002L, true, null);
    // 9107 drops out under the rule, because dave processed 9207, whose template step carries the
    // same action as his open step 9208.
    assertEquals(Set.of("9101", "9106"), toSign.keySet(), "9107: dave processed a step with the same action");
    assertEquals(9201L, ((Map<String, Object>) toSign.get("9101")).get("workflowstepidtosign"));
    assertEquals(9206L, ((Map<String, Object>) toSign.get("9106")).get("workflowstepidtosign"));
    assertEquals(1, ((List<?>) ((Map<String, Object>) toSign.get("9106")).get("docs")).size());
    // Marking dave as the processor of 9201, his own current step, must not trigger the rule. Only
    // other steps with the same action count.
    exec(con, "UPDATE WorkflPfStep SET processedByUserIdId = 9002 WHERE workflPfStepId = 9201");
    assertTrue(service(DAVE, null).loadPortfolioDataFiltered(9002L, true, null).containsKey("9101"),
        "9101: dave's own current step is no other step with the same action");
  }

  /** Job 2: the row written and re-read: status, state, starter, the message cut or cleared. */
  @Test
  void statusWrittenAndReadBack() throws Exception {
    WorkflowPortfolioService service = service(DAVE, null);
    // Moves the unstarted 9102 to status 2 with current step 9209, acting as dave, with an
    // 1100-character message. The message is stored cut to 1023 characters, and dave becomes the
    // starter.
    WorkflPortfolio pf = service.applyPortfolioActionAs(service.getPortfolio(9102L), 9209L,
        new PortfolioAction(2, "x".repeat(1100)));
    assertEquals(2, pf.getStatus());
    assertTrue(pf.isInProgress());
    assertEquals(9209L, pf.getCurrentStepId());
    assertEquals(9002L, pf.getStartedBy());
    assertEquals(1023, ((String) one("SELECT portfolioStatusMsg FROM WorkflPortfolio WHERE workflPortfolioId = 9102"))
        .length());
    // A message of only a blank, with no step given, leaves the status message column NULL rather
    // than a space.
    service.applyPortfolioActionAs(pf, null, new PortfolioAction(4, " "));
    assertNull(one("SELECT portfolioStatusMsg FROM WorkflPortfolio WHERE workflPortfolioId = 9102"));
  }

  /** Job 2: a finishing action: step user, approvals gone, status and closure mails, mail history. */
  @Test
  void finishingActionSendsStatusAndClosureMails() throws Exception {
    // Mails left over from other tests would break the count of four below.
    smtp.purgeEmailFromAllMailboxes();
    config("closuresEnabled", "true", "informSignersOnFinish", "true", "informStarterOnFinish", "true",
        "mailAddressOnFinish", "admin@example.org");
    WorkflowPortfolioService service = service(DAVE, null);
    WorkflPortfolio pf = service.getPortfolio(9110L);
    WorkflPfStep step = ctx.getStepManager().getPfStepById(9210L);
    // The finishing action runs through the step manager's step 9210, with dave as the acting
    // user.
    service.applyPortfolioAction(pf, step, new PortfolioAction(3, "done"));
    // Commits so the results can be read outside this transaction. Because the rollback after the
    // test can no longer undo these rows, the `finally` block deletes the config rows and commits
    // again.
    con.commit();
    try {
      // Four mails within 20 seconds: the signer dave and the starter carol, as the config asks,
      // the closure's archive address, and `mailAddressOnFinish`.
      assertTrue(smtp.waitForIncomingEmail(20000, 4));
      assertEquals(Long.valueOf(9002), one("SELECT processedByUserIdId FROM WorkflPfStep WHERE workflPfStepId = 9210"));
      assertEquals(Integer.valueOf(3), one("SELECT portfolioState FROM WorkflPortfolio WHERE workflPortfolioId = 9110"));
      assertEquals(Integer.valueOf(0), one("SELECT COUNT(*) FROM WorkflPfApproval WHERE workflPortfolioId = 9110"));
      // The join with the notes table must give exactly one history row, action 3 by dave.
      assertEquals(List.of("3:9002"), DbQuery.list(con, "SELECT h.actionId, h.userId FROM WorkflowHistory h JOIN"
          + " WorkflNotesHistory n ON n.workflowHistoryId = h.workflowHistoryId WHERE h.portfolioId = 9110",
          rs -> rs.getLong(1) + ":" + rs.getLong(2)), "one history row of the actor with its notes");
      List<String> subjects = new ArrayList<>();
      List<String> ids = new ArrayList<>();
      for (String to : new String[] {"wf-dave@example.org", "wf-carol@example.org", "archive@example.org",
          "admin@example.org"}) {
        subjects.add(mailTo(to).getSubject());
        ids.add(mailTo(to).getMessageID());
      }
      assertEquals(List.of("Workflow finished: Deal", "Workflow finished: Deal", "Workflow finished: Deal",
          "Workflow finished: Deal"), subjects);
      // The e-mail history may lag behind the delivered mails. This loop polls up to 100 times at
      // 100 ms, about 10 seconds, until every message id is present, and the assertion below then
      // checks the final state.
      for (int i = 0; i < 100 && !DbQuery.list(con, "SELECT messageId FROM WflEmailHistory WHERE workflPortfolioId = 9110",
          rs -> rs.getString(1)).containsAll(ids); i++) {
        Thread.sleep(100);
      }
      assertTrue(DbQuery.list(con, "SELECT messageId FROM WflEmailHistory WHERE workflPortfolioId = 9110",
          rs -> rs.getString(1)).containsAll(ids), "each mail in the history with its message id");
      // The closure has `addDocuments` set, so the archive mail is expected to be multipart.
      assertTrue(mailTo("archive@example.org").getContent() instanceof jakarta.mail.Multipart, "with the zip");
    } finally {
      exec(con, "DELETE FROM WorkflowConf WHERE OrgId = 1");
      con.commit();
    }
  }

  static MimeMessage mailTo(String address) throws Exception {
    // Matches only the first recipient of each message and returns the first match; with no match
    // it fails the test.
    for (MimeMessage m : smtp.getReceivedMessages()) {
      if (m.getAllRecipients()[0].toString().equals(address)) {
        return m;
      }
    }
    throw new AssertionError("No mail to " + address);
  }

  /** Job 3: a step without signer, without visible document, a hidden document of an external, the same signer. */
  @Test
  void startChecks() throws Exception {
    WorkflowPortfolioService service = service(CAROL, null);
    WorkflowStepManager steps = ctx.getStepManager();
    // All documents of 9101 are passed with each step below, so only the step differs between the
    // calls.
    List<WorkflDocument> docs = new DocumentDao(ctx, null).findDocuments(9101L, List.of(), con);
    // Step 9201 has dave as its signer and visible documents, so the check passes without an
    // exception.
    service.updateStepsAndDocuments(9101L, List.of(steps.getPfStepById(9201L)), docs);
    // Step 9209 has no signer row, so the check fails with 404.
    assertEquals(404, status(assertThrows(ApiException.class,
        () -> service.updateStepsAndDocuments(9101L, List.of(steps.getPfStepById(9209L)), docs))));
    assertEquals(409, status(assertThrows(ApiException.class,
        () -> service.updateStepsAndDocuments(9101L, List.of(steps.getPfStepById(9202L)), docs))), "annotation");
    // Both documents of 9101 are made non-viewable on step 9201, so the step that passed above now
    // fails with 409.
    exec(con, "INSERT INTO WorkflPfDocAccess (workflDocumentId, workflPfStepId, viewable) VALUES (9601, 9201, FALSE),"
        + " (9602, 9201, FALSE)");
    assertEquals(409, status(assertThrows(ApiException.class,
        () -> service.updateStepsAndDocuments(9101L, List.of(steps.getPfStepById(9201L)), docs))), "nothing visible");

    List<WorkflPfStep> twice = List.of(steps.getPfStepById(9207L), steps.getPfStepById(9208L));
    List<WorkflDocument> twiceDocs = new DocumentDao(ctx, null).findDocuments(9107L, List.of(), con);
    // The two steps of 9107 have the same signer, dave, and pass while the same-signer rule is
    // off.
    service.updateStepsAndDocumentsFor(9107L, twice, twiceDocs, 1L);
    config("forbid_same_signer", "true");
    // With the rule on, a fresh service rejects the same call with 400. `updateStepSigner` applies
    // the same rule when step 9208 is given signer 1.
    assertEquals(400, status(assertThrows(ApiException.class,
        () -> service(CAROL, null).updateStepsAndDocumentsFor(9107L, twice, twiceDocs, 1L))));
    assertEquals(400, status(assertThrows(ApiException.class, () -> service(CAROL, null).updateStepSigner(9107L, 9208L,
        1L))));
  }

  /** Job 4: managers and observers, direct and through groups; the portfolio checked against the org. */
  @Test
  void managersObserversAndOrgCheck() throws Exception {
    // Carol becomes a direct manager of 9104, beside the group-based manager erin.
    exec(con, "INSERT INTO WorkflPfManager (workflPortfolioId, userId) VALUES (9104, 9001)");
    WorkflowPortfolioService service = service(ALICE, null);
    WorkflPortfolio shared = service.getPortfolio(9104L);
    assertTrue(service.isStepOwnedBy(shared, 9001L), "direct");
    assertTrue(service.isStepOwnedBy(shared, 9003L), "user group");
    assertFalse(service.isStepOwnedBy(shared, 9004L), "an observer is no manager");
    // Frank passes `canUserAct` only through directory group 9800, the observer of 9104. Erin, a
    // manager, does not pass it.
    assertTrue(service.canUserAct(shared, 9004L), "directory group");
    assertFalse(service.canUserAct(shared, 9003L));
    // The checked lookup gives 400 for a missing id, 404 for an unknown one and 403 for 9105,
    // which belongs to organisation 2.
    assertEquals(400, status(assertThrows(ApiException.class, () -> service.getPortfolioChecked(null, true))));
    assertEquals(404, status(assertThrows(ApiException.class, () -> service.getPortfolioChecked(99999L, true))));
    assertEquals(403, status(assertThrows(ApiException.class, () -> service.getPortfolioChecked(9105L, true))));
  }
}
