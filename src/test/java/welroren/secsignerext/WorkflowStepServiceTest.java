/*
 * Runs the step manager, as the request context hands it out, against portfolios, steps, signer
 * rows, groups and profiles that are built fresh before each test. Every test begins by inserting
 * these rows on one connection, and they are rolled back after the test. `steps` starts a request
 * that registers that connection and a session, so the manager sees the uncommitted rows. The
 * helper `portfolio` reads a portfolio row directly through its business object, so the manager's
 * methods can be handed a portfolio without going through any service. Further rows a test needs
 * are inserted with `sql` before it calls `steps`.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import welroren.workflow.bo.WflPfDocSigAnnot;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * The step service as the server's context hands it out for a request, on portfolios built in the
 * test database (rolled back after each test). Portfolio 100 is ordered (steps 201, 202), 101
 * unordered (steps 211, 212), 102 finished. Users: alice (1), locked (2), bob (3, member of group
 * 900 and of directory group 800).
 */
class WorkflowStepServiceTest {

  /**
   * These are instance fields rather than static ones, because JUnit builds a new instance for
   * each test.
   */
  final ServiceFactory ALICE = new ServiceFactory("wf-alice", 1, "alice", 1, 1, "en", Set.of("*"), true);
  final ServiceFactory BOB = new ServiceFactory("wf-bob", 3, "bob", 1, 1, "en", Set.of(), true);

  RequestContext ctx;
  Connection con;

  @BeforeEach
  void fixture() throws Exception {
    // The server is started before every test, and each test inserts its own rows on a freshly
    // opened connection.
    TestServer.start();
    ctx = RequestContext.getInstance();
    con = ctx.openConnection();
    // 100 is ordered with current step 201, and 101 is unordered with no current step. 102 has
    // status 3 and also points at 201, which lets the tests check that a step of that portfolio is
    // refused.
    sql("INSERT INTO WorkflPortfolio (workflPortfolioId, statusId, workflPfStepId, workflowId, name, ordered, ownerId,"
        + " comment, note, noteAuthor, orgId) VALUES (100, 2, 201, 7, 'Contract', TRUE, 1, 'pf comment', 'pf note', 1, 1),"
        + " (101, 2, NULL, 8, 'Open', FALSE, 1, NULL, NULL, NULL, 1), (102, 3, 201, 7, 'Done', TRUE, 1, NULL, NULL, NULL, 1)");
    // Step 201 has already been processed by alice (1) with action 401; this is the source of
    // `processedbyusername` in the rights map.
    sql("INSERT INTO WorkflPfStep (workflPfStepId, workflPortfolioId, templateStepId, processedByUserIdId, actionId, note)"
        + " VALUES (201, 100, 301, 1, 401, 'step note'), (202, 100, 302, NULL, NULL, NULL),"
        + " (211, 101, 311, NULL, NULL, NULL), (212, 101, 312, NULL, NULL, NULL)");
    // Step 201 has two rows for alice: 501, and 505, which is marked preferred. Row 502 is group
    // 900, 503 is directory group 800 and 504 is the external Eve. Bob signs 211 under policy 257
    // and 212 under policy 1.
    sql("INSERT INTO WflPfStepSigner (wflPfStepSignerId, workflPfStepId, workflPortfolioId, userId, userGroupId,"
        + " genericUserGroupId, policy, email, preferred, name) VALUES"
        + " (501, 201, 100, 1, NULL, NULL, 1, NULL, FALSE, NULL), (502, 201, 100, NULL, 900, NULL, 4, NULL, FALSE, NULL),"
        + " (503, 202, 100, NULL, NULL, 800, 5, NULL, FALSE, NULL),"
        + " (504, 202, 100, NULL, NULL, NULL, 3, 'ext@example.org', FALSE, 'Eve External'),"
        + " (505, 201, 100, 1, NULL, NULL, 1, NULL, TRUE, NULL),"
        + " (511, 211, 101, 3, NULL, NULL, 257, NULL, FALSE, NULL), (512, 212, 101, 3, NULL, NULL, 1, NULL, FALSE, NULL)");
    sql("INSERT INTO UserGroup (Id, OrgId, Name) VALUES (900, 1, 'Signers')");
    sql("INSERT INTO UserRole (UserGroupId, UserId) VALUES (900, 3)");
    sql("INSERT INTO SecSignID (Id, UserIdId, Name) VALUES (701, 1, 'alice@secsign'), (703, 3, 'bob@secsign')");
    // Only alice has a profile. Her mixed-case e-mail address and first name are what the signer
    // maps read.
    sql("INSERT INTO IdProfile (SecSignIdId, Title, FirstName, LastName, EmailAddress, MobilPhoneNr)"
        + " VALUES (701, 'Dr.', 'Alice', 'Smith', 'Alice@Example.org', '+491')");
    // This directory entry puts bob into generic group 800, which lets him act on step 202 through
    // row 503.
    sql("INSERT INTO ExtDirEntry (orgId, dirType, userId, secSignId, genericUserGroupId, active)"
        + " VALUES (1, 1, 3, 'bob@secsign', 800, TRUE)");
  }

  @AfterEach
  void rollback() throws SQLException {
    // The rollback removes both the fixture and anything the test inserted.
    con.rollback();
    ctx.closeConnection(con);
    RequestContext.release();
  }

  void sql(String sql) throws SQLException {
    // Runs on the test connection, so the rows are visible to the services of the same request and
    // vanish with the rollback.
    try (PreparedStatement ps = con.prepareStatement(sql)) {
      ps.executeUpdate();
    }
  }

  /** Starts a request of the session on the test connection and returns its step service. */
  WorkflowStepManager steps(ServiceFactory session) {
    // The request is begun before the registrations, so the connection and session belong to it.
    // Each call starts a new request with a new step manager.
    ctx.beginRequest();
    ctx.register(Connection.class, con);
    ctx.register(ServiceFactory.class, session);
    return ctx.getStepManager();
  }

  WorkflPortfolio portfolio(long id) throws SQLException {
    // Only the id is set on the pattern, so `prepareSelect` selects by id. `rs.next()` asserts
    // that the row exists before it is read.
    WorkflPortfolio pattern = new WorkflPortfolio();
    pattern.setId(id);
    try (PreparedStatement ps = pattern.prepareSelect(con); ResultSet rs = ps.executeQuery()) {
      assertTrue(rs.next());
      return BusinessObject.read(rs, WorkflPortfolio.class);
    }
  }

  static int status(Throwable e) {
    return ((ApiException) e).getErrorCode();
  }

  @Test
  void stepLoadedByIdAndCached() throws Exception {
    WorkflowStepManager sm = steps(ALICE);
    // The first lookup reads step 201 from the database.
    WorkflPfStep step = sm.getPfStepById(201L);
    assertEquals(301L, step.getTemplateStepId());
    sql("UPDATE WorkflPfStep SET note = 'changed' WHERE workflPfStepId = 201");
    // After the update, the same instance is still returned, because the manager keeps loaded
    // steps. Passing `false` reads the changed note anew.
    assertSame(step, sm.getPfStepById(201L));
    assertEquals("changed", sm.getPfStepById(201L, false).getNote());
    // A null id gives 400, and an id with no row gives 404.
    assertEquals(400, status(assertThrows(ApiException.class, () -> sm.getPfStepById(null))));
    assertEquals(404, status(assertThrows(ApiException.class, () -> sm.getPfStepById(999L))));
  }

  @Test
  void userAllowedOnStep() throws Exception {
    WorkflowStepManager sm = steps(ALICE);
    WorkflPortfolio pf = portfolio(100);
    WorkflPfStep first = sm.getPfStepById(201L);
    WorkflPfStep last = sm.getPfStepById(202L);
    assertTrue(sm.isStepAllowed(pf, 1L, first), "as user");
    // Bob (3) is allowed on 201 only through group 900, and on 202 only through directory group
    // 800.
    assertTrue(sm.isStepAllowed(pf, 3L, first), "via group");
    assertTrue(sm.isStepAllowed(pf, 3L, last), "via directory group");
    assertFalse(sm.isStepAllowed(pf, 1L, last));
    assertFalse(sm.isStepAllowed(pf, 1L, null));
    assertTrue(sm.isStepComplete(last));
    assertFalse(sm.isStepComplete(first));

    // The external session is tied to portfolio 100, step 202 and Eve's address, so it is allowed
    // on 202 and not on 201.
    WorkflowStepManager ext = steps(new ExternalSessionContext("wf-ext", -504, 1, "en", 100L, 202L, "ext@example.org",
        null));
    assertTrue(ext.isStepAllowed(pf, null, last), "as external session");
    assertFalse(ext.isStepAllowed(pf, null, first));
    assertFalse(steps(ALICE).isStepAllowed(pf, null, last), "no user id outside an external session");
  }

  @Test
  void signerRowOfSession() throws Exception {
    WorkflPortfolio pf = portfolio(100);
    WorkflowStepManager sm = steps(ALICE);
    // Alice has two rows on 201, and the preferred 505 wins over 501.
    assertEquals(505L, sm.findStepSignerOrDefault(pf, sm.getPfStepById(201L), false).getId(), "preferred row first");

    WorkflowStepManager bob = steps(BOB);
    WorkflPfStep last = bob.getPfStepById(202L);
    assertEquals(503L, bob.findStepSignerOrDefault(pf, last, true).getId(), "fallback to the first row");
    // With `false`, no fallback is made, and bob's lookup on 202 ends in 404.
    assertEquals(404, status(assertThrows(ApiException.class, () -> bob.findStepSignerOrDefault(pf, last, false))));

    WorkflowStepManager ext = steps(new ExternalSessionContext("wf-ext", -504, 1, "en", 100L, 202L, "EXT@example.org",
        null));
    assertEquals(504L, ext.findStepSignerOrDefault(pf, last, false).getId());
  }

  @Test
  void rowUserMaySignAs() throws Exception {
    WorkflowStepManager sm = steps(BOB);
    WorkflPortfolio open = portfolio(101);
    // Bob has row 511 on step 211, but its policy 257 yields no row.
    assertNull(sm.findStepSigner(open, sm.getPfStepById(211L), 3L), "policy forbids signing");
    // Without a step, the unordered portfolio 101 gives bob's row on 212.
    assertEquals(512L, sm.findStepSigner(open, null, 3L).getId(), "any step of an unordered portfolio");
    // Without a step, the ordered portfolio 100 gives no row, even for alice.
    assertNull(sm.findStepSigner(portfolio(100), null, 1L), "an ordered portfolio needs the step");
  }

  @Test
  void activeStepOfUser() throws Exception {
    WorkflowStepManager sm = steps(BOB);
    // For 100, bob's active step is its current step 201, reached through group 900.
    assertEquals(201L, sm.findActiveStep(portfolio(100), 3L, true).getId(), "ordered: the current step");
    assertEquals(212L, sm.findActiveStep(portfolio(101), 3L, true).getId(), "unordered: the step of the signer row");
    // User 2 has no rows. With `true`, the lookup throws 403, and with `false` it returns null;
    // the finished portfolio 102 behaves the same way for bob.
    assertEquals(403, status(assertThrows(ApiException.class, () -> sm.findActiveStep(portfolio(101), 2L, true))));
    assertNull(sm.findActiveStep(portfolio(101), 2L, false));
    assertEquals(403, status(assertThrows(ApiException.class, () -> sm.findActiveStep(portfolio(102), 3L, true))));
    assertNull(sm.findActiveStep(portfolio(102), 3L, false));
    assertEquals(403, status(assertThrows(ApiException.class, () -> sm.findActiveStep(portfolio(100), 2L, true))),
        "ordered: not a signer of the current step");
  }

  @Test
  @SuppressWarnings("unchecked")
  void stepRightsAndSignerMaps() throws Exception {
    // Template step 301 gets two actions, one access type and two approval types. The assertions
    // below read these back as the action 3 with alternatives "3, 5", the auth, and the approval
    // alternatives.
    sql("INSERT INTO WorkflStepAction (workflowStepId, wflActionTypeId) VALUES (301, 3), (301, 5)");
    sql("INSERT INTO WorkflStepAccess (workflowStepId, accessTypeId) VALUES (301, 4)");
    sql("INSERT INTO WorkflSigApproval (workflowStepId, accessTypeId) VALUES (301, 2), (301, 5)");
    sql("INSERT INTO WflPfDocSigAnnot (workflPortfolioId, workflPfStepId, workflDocumentId, pageNumber, \"POSITION\")"
        + " VALUES (100, 201, 601, 1, '10,10'), (100, 201, 601, 2, NULL)");
    sql("INSERT INTO FormInstance (workflPortfolioId, workflPfStepId, formId) VALUES (100, 201, 77)");
    sql("INSERT INTO WorkflPfDocCheck (workflPfStepId, workflPortfolioId, workflDocumentId) VALUES (201, 100, 601)");
    sql("INSERT INTO WorkflPfMessage (workflPortfolioId, workflPfStepId, text, createdBy) VALUES (100, 201, 'Sign', 1)");
    WorkflowStepManager sm = steps(ALICE);
    Map<String, Object> rights = sm.getStepSignerInfo(sm.getPfStepById(201L), 100L);
    assertEquals(3L, rights.get("action"));
    assertEquals("3, 5", rights.get("actionalternatives"));
    assertEquals("alice", rights.get("processedbyusername"));
    Map<String, Object> auth = (Map<String, Object>) rights.get("auth");
    assertEquals("email", auth.get("method"));
    assertEquals(Boolean.TRUE, auth.get("confirm"));
    assertEquals(List.of("password", "secsignid"),
        ((Map<String, Object>) rights.get("sigapproval")).get("methodconfirmalternatives"));
    // Of the two annotation rows on 201, only one has a position, and exactly one `sigpos` entry
    // is expected.
    assertEquals(1, ((List<?>) rights.get("sigpos")).size());
    assertEquals(77L, ((Map<String, Object>) rights.get("form")).get("formid"));
    assertEquals(List.of(Map.of("documentid", 601L)), rights.get("checkdocuments"));
    assertEquals("alice", ((List<Map<String, Object>>) rights.get("workflpfmessages")).get(0).get("createdbyusername"));
    List<Map<String, Object>> signers = (List<Map<String, Object>>) rights.get("signers");
    // The names come from rows 501, 502 and 505 in that order: alice's SecSignID name for both
    // user rows and the group name for 502.
    assertEquals(Arrays.asList("alice@secsign", "Signers", "alice@secsign"),
        signers.stream().map(m -> m.get("name")).collect(Collectors.toList()));
    assertEquals("Alice", signers.get(0).get("firstname"));

    // Index 1 of step 202's maps is the external row 504.
    Map<String, Object> external = sm.getSignerMaps(sm.getPfStepById(202L), 100L).get(1);
    assertEquals("Eve External", external.get("name"));
    String secret = (String) external.get("extsignersecretwithprefix");
    // The returned secret is "504-" followed by the value stored in `extSignerSecret` of row 504,
    // so the prefix is the signer row's id.
    assertTrue(secret.startsWith("504-"), secret);
    try (ResultSet rs = con.createStatement().executeQuery(
        "SELECT extSignerSecret FROM WflPfStepSigner WHERE wflPfStepSignerId = 504")) {
      assertTrue(rs.next());
      assertEquals(secret, "504-" + rs.getString(1), "the secret is kept in the signer row");
    }
  }

  @Test
  void noAuthWithTheSingleMethodNone() throws Exception {
    sql("INSERT INTO WorkflStepAction (workflowStepId, wflActionTypeId) VALUES (302, 1)");
    sql("INSERT INTO WorkflStepAccess (workflowStepId, accessTypeId) VALUES (302, 1)");
    sql("INSERT INTO WorkflSigApproval (workflowStepId, accessTypeId) VALUES (302, 5)");
    WorkflowStepManager sm = steps(ALICE);
    // With a single access row on template step 302, the map holds one object under both
    // `sigapproval` and `auth`. Neither alternatives nor signers are present.
    Map<String, Object> rights = sm.getStepRights(sm.getPfStepById(202L), 100L, false, false, true, false, false);
    assertSame(rights.get("sigapproval"), rights.get("auth"), "the approval stands for the auth");
    assertFalse(rights.containsKey("actionalternatives"));
    assertFalse(rights.containsKey("signers"));
  }

  @Test
  void annotationsAccessAndSharedDocuments() throws Exception {
    // Step 201 has four annotation rows on two documents, one of them with a NULL position; the
    // row of step 202 must not appear.
    sql("INSERT INTO WflPfDocSigAnnot (workflPortfolioId, workflPfStepId, workflDocumentId, pageNumber, \"POSITION\")"
        + " VALUES (100, 201, 601, 2, 'a'), (100, 201, 601, 1, 'b'), (100, 201, 602, 2, 'c'), (100, 201, 601, 3, NULL),"
        + " (100, 202, 601, 1, 'other step')");
    sql("INSERT INTO WorkflDocument (workflDocumentId, workflPortfolioId, documentOrder, title)"
        + " VALUES (601, 100, 1, 'A'), (602, 100, 2, 'B'), (603, 100, 3, 'C')");
    sql("INSERT INTO WorkflPfDocAccess (workflDocumentId, workflPfStepId, viewable, signable)"
        + " VALUES (601, 201, TRUE, FALSE), (602, 201, FALSE, FALSE), (603, 202, FALSE, TRUE)");
    WorkflowStepManager sm = steps(ALICE);
    WorkflPortfolio pf = portfolio(100);
    WorkflPfStep first = sm.getPfStepById(201L);
    WorkflPfStep last = sm.getPfStepById(202L);
    Map<Long, List<WflPfDocSigAnnot>> pages = sm.getDocSigAnnotations(pf, first);
    // The page keys follow the order of the inserted rows, 2 then 1. Page 3, whose only row has a
    // NULL position, gets no key.
    assertEquals(List.of(2L, 1L), List.copyOf(pages.keySet()));
    // Page 2 gathers the annotations of both documents, 601 and 602.
    assertEquals(List.of("a", "c"), pages.get(2L).stream().map(WflPfDocSigAnnot::getPosition).collect(Collectors.toList()));

    assertEquals(Boolean.FALSE, sm.getDocAccess(601L, first).getSignable());
    assertNull(sm.getDocAccess(601L, last));
    // A null document id gives 400.
    assertEquals(400, status(assertThrows(ApiException.class, () -> sm.getDocAccess(null, first))));
    sql("INSERT INTO WorkflPfDocAccess (workflDocumentId, workflPfStepId, viewable) VALUES (601, 201, TRUE)");
    // A second access row for the same document and step makes the lookup fail with 500.
    assertEquals(500, status(assertThrows(ApiException.class, () -> sm.getDocAccess(601L, first))));

    List<WorkflDocument> shared = sm.remapDocuments(pf, null, first, last);
    // Of documents 601, 602 and 603, only 601 is returned; it is the one whose access row for step
    // 201 is viewable.
    assertEquals(List.of(601L), shared.stream().map(WorkflDocument::getDocId).collect(Collectors.toList()));
  }

  @Test
  void workflowConfOfOrgFromDatabaseWithDefaults() throws Exception {
    sql("INSERT INTO WorkflowConf (OrgId, Name, Value) VALUES (1, 'workflow_declinable', 'true'),"
        + " (1, 'workflow_declinable_ext_user', 'false')");
    // The request is started only so the context can hand out the config provider.
    steps(ALICE);
    WorkflowConfigProvider configs = ctx.getService(WorkflowConfigProvider.class);
    // Rows of organisation 1 are read as the stored "true" or "false". An option without a row, or
    // an organisation without rows (2 here), is off.
    assertTrue(configs.getConfig(1L).isEnabled("workflow_declinable"));
    assertFalse(configs.getConfig(1L).isEnabled("workflow_declinable_ext_user"));
    assertFalse(configs.getConfig(1L).isEnabled("invalidateAllDocuments"), "an option without a row is off");
    assertFalse(configs.getConfig(2L).isEnabled("workflow_declinable"), "an organisation without rows has the defaults");
  }
}
