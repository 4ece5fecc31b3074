/*
 * Checks what the workflow history service writes to the history tables for portfolio actions,
 * step and signer changes, note lists and external sessions. Each test gets a request context and
 * one uncommitted connection: the fixture inserts the portfolio rows on it, history registers it
 * together with the session and a real client socket, and the service writes on that same
 * connection. The tests then read the rows back through rows before the teardown rolls everything
 * back. The fixture also signs the first document with a new key and keeps its certificate, so the
 * recorded signer data can be compared.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * The history service as the server's context hands it out for a request, on a portfolio built in
 * the test database (rolled back after each test): portfolio 100 with step 201 (step action 401:
 * related step 31, next step 202, previous step 200) and step 202, signed documents.
 */
class WorkflowHistoryWriterTest {

  /**
   * The logged-in session used by most tests; its session id wf-history and user id 1 appear in
   * the history row.
   */
  final ServiceFactory alice = new ServiceFactory("wf-history", 1, "alice", 1, 1, "en", Set.of("*"), true);
  RequestContext ctx;
  Connection con;
  Socket client;
  /**
   * CMS of the first document and its signing certificate, kept for the hash and certificate
   * assertions.
   */
  byte[] cms;
  X509CertificateHolder certificate;

  @BeforeEach
  void fixture() throws Exception {
    // Starts the shared server on the first call only, before its context is taken.
    TestServer.start();
    ctx = RequestContext.getInstance();
    con = ctx.openConnection();
    // Portfolio 100 has step 201 as its current step and carries the comment and note that later
    // appear in history rows.
    sql("INSERT INTO WorkflPortfolio (workflPortfolioId, statusId, workflPfStepId, name, ordered, ownerId, comment, note,"
        + " noteAuthor) VALUES (100, 2, 201, 'Contract', TRUE, 1, 'pf comment', 'pf note', 1)");
    sql("INSERT INTO WorkflPfStep (workflPfStepId, workflPortfolioId, templateStepId, actionId, note)"
        + " VALUES (201, 100, 301, 401, 'step note'), (202, 100, 302, 402, NULL)");
    // Signer 501 (Alice, policy 1, order 2) belongs to step 201 and signer 502 (Bob) to step 202;
    // the acting step's signer gives signertype and signerorder in the history.
    sql("INSERT INTO WflPfStepSigner (wflPfStepSignerId, workflPfStepId, workflPortfolioId, userId, policy, name,"
        + " signerOrder, mustSign, signatureType, extSignerSecret) VALUES (501, 201, 100, 1, 1, 'Alice', 2, TRUE, 5, 'x'),"
        + " (502, 202, 100, 3, 1, 'Bob', 1, FALSE, 5, NULL)");
    // Action 401 of step 201: related step 31 becomes the default status code, and the next and
    // previous step ids go into the history row.
    sql("INSERT INTO WflStepAction (wflStepActionId, relatedStepId, nextStepId, prevStepId, terminal)"
        + " VALUES (401, 31, 202, 200, FALSE)");
    sql("INSERT INTO WflStepActionCode (wflStepActionId, actionCode) VALUES (401, 1)");
    // With this config the test expects the next signer's mobile number to be left out and its
    // company kept.
    sql("INSERT INTO WorkflProtConf (orgId, logNameAndEmail, logMobile, logCompany) VALUES (1, TRUE, FALSE, TRUE)");
    // SecSign ID of user 1 with a profile; the history takes the user's email, lowercased, and
    // mobile number from this profile.
    sql("INSERT INTO SecSignID (Id, UserIdId, Name) VALUES (701, 1, 'alice@secsign')");
    sql("INSERT INTO IdProfile (SecSignIdId, FirstName, LastName, EmailAddress, MobilPhoneNr)"
        + " VALUES (701, 'Alice', 'Smith', 'Alice@Example.org', '+491')");
    // Signed before the insert; sign also sets the certificate field.
    cms = sign("hello".getBytes(StandardCharsets.US_ASCII));
    try (PreparedStatement ps = con.prepareStatement("INSERT INTO WorkflDocument (workflDocumentId, workflPortfolioId,"
        + " documentOrder, title, docType, mandatory, data, signature) VALUES (?, 100, ?, ?, ?, ?, ?, ?)")) {
      // Document 601: docType 1, mandatory, signed with the CMS above.
      BusinessObject.bind(ps, List.of(601L, 1L, "A", 1L, true, "hello".getBytes(StandardCharsets.US_ASCII), cms));
      ps.executeUpdate();
      // Document 602: docType 2, optional and unsigned; Arrays.asList is used because List.of
      // rejects a null element.
      BusinessObject.bind(ps, Arrays.asList(602L, 2L, "B", 2L, false, "%PDF-1.4 b".getBytes(StandardCharsets.US_ASCII),
          null));
      ps.executeUpdate();
    }
    // Added to the context here and removed again in the teardown.
    ctx.addSession(alice);
    client = new Socket("127.0.0.1", TestServer.port);
  }

  @AfterEach
  void rollback() throws Exception {
    client.close();
    ctx.removeSession(alice.getSessionId());
    // The settings object is shared with the server and other tests, so the document type filter
    // of one test is cleared here.
    TestServer.properties.setProperty("workflow.history.doctypes", "");
    // Undoes the fixture rows and the history rows written in the test, before the connection is
    // handed back.
    con.rollback();
    ctx.closeConnection(con);
    RequestContext.release();
  }

  /**
   * Runs on the test connection, so the rows stay in its open transaction.
   */
  void sql(String sql) throws SQLException {
    try (PreparedStatement ps = con.prepareStatement(sql)) {
      ps.executeUpdate();
    }
  }

  /** A CMS signature of the content by a new key with a self-signed certificate, content included. */
  byte[] sign(byte[] content) throws Exception {
    // A fresh 2048-bit key and certificate on each call, valid from one hour (3_600_000 ms) before
    // now to one day (86_400_000 ms) after.
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    KeyPair keys = generator.generateKeyPair();
    X500Name name = new X500Name("CN=Alice Signer");
    long now = System.currentTimeMillis();
    certificate = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(now - 3_600_000),
        new Date(now + 86_400_000), name, keys.getPublic())
        .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate()));
    CMSSignedDataGenerator cmsGenerator = new CMSSignedDataGenerator();
    cmsGenerator.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA",
        keys.getPrivate(), new JcaX509CertificateConverter().getCertificate(certificate)));
    cmsGenerator.addCertificate(certificate);
    // true encapsulates the content, so the CMS carries "hello" itself along with the signature
    // and certificate.
    return cmsGenerator.generate(new CMSProcessableByteArray(content), true).getEncoded();
  }

  /** Starts a request of the session with the test connection and client and returns its history service. */
  WorkflowHistoryService history(ServiceFactory session) {
    // Begins the request first, then registers the test connection, the session and a UserSession
    // over the client socket, and only then asks for the service.
    ctx.beginRequest();
    ctx.register(Connection.class, con);
    ctx.register(ServiceFactory.class, session);
    ctx.register(UserSession.class, new UserSession(client, null));
    return ctx.getHistoryService();
  }

  WorkflPortfolio portfolio() throws SQLException {
    WorkflPortfolio pattern = new WorkflPortfolio();
    pattern.setId(100L);
    // The pattern with only the id set selects portfolio 100; a missing row fails the test at
    // next.
    try (PreparedStatement ps = pattern.prepareSelect(con); ResultSet rs = ps.executeQuery()) {
      assertTrue(rs.next());
      return BusinessObject.read(rs, WorkflPortfolio.class);
    }
  }

  /** The rows of the query, as maps of the lower-case column names. */
  List<Map<String, Object>> rows(String sql) throws SQLException {
    List<Map<String, Object>> rows = new ArrayList<>();
    try (PreparedStatement ps = con.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
      while (rs.next()) {
        Map<String, Object> row = new HashMap<>();
        // Keys are lowercased column labels, so assertions use lowercase names; CLOB values are
        // read in full as Strings so they compare with string literals.
        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
          Object value = rs.getObject(i);
          row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), value instanceof java.sql.Clob
              ? ((java.sql.Clob) value).getSubString(1, (int) ((java.sql.Clob) value).length()) : value);
        }
        rows.add(row);
      }
    }
    return rows;
  }

  static String sha256(byte[] data) throws Exception {
    return HexUtil.encode(MessageDigest.getInstance("SHA-256").digest(data));
  }

  @Test
  void actionWritesHistoryNotesAndDocuments() throws Exception {
    // Signer info stored for step 201 fills the next-signer columns of the history row, and that
    // for step 200 fills the previous-signer columns.
    alice.putSignerInfo(100L, 201L, new StepSignerInfo(502L, "Bob Next", "bob@example.org", "+492", "ACME", "C1"));
    alice.putSignerInfo(100L, 200L, new StepSignerInfo(500L, "Pat Prev", "pat@example.org", "+493", "Prev", "C2"));
    WorkflowHistoryService service = history(alice);
    WorkflPfStep step = ctx.getStepManager().getPfStepById(201L);
    // Action 42 with a comment; the id of the history row finds the notes and document rows.
    long id = service.recordHistory(portfolio(), step, new PortfolioAction(42, "signed it")).getId();

    Map<String, Object> h = rows("SELECT * FROM WorkflowHistory WHERE workflowHistoryId = " + id).get(0);
    assertEquals(1L, h.get("userid"));
    assertNull(h.get("username"), "a user with a SecSign ID is named by the profile");
    assertEquals("alice@example.org", h.get("email"));
    assertEquals("+491", h.get("mobilephone"));
    assertEquals("127.0.0.1", h.get("ipaddress"));
    assertEquals("wf-history", h.get("sessionid"));
    assertEquals(1, h.get("signertype"));
    assertEquals(2, h.get("signerorder"));
    // 31 is the related step of action 401.
    assertEquals(31L, h.get("statuscode"));
    assertEquals(42L, h.get("actionid"));
    assertEquals("signed it", h.get("comment"));
    assertEquals(202L, h.get("nextstepid"));
    assertEquals(502L, h.get("nextstepsignerid"));
    assertEquals("Bob Next", h.get("nextsignername"));
    assertNull(h.get("nextsignermobile"), "the protection config does not log mobile numbers");
    assertEquals("ACME", h.get("nextsignercompany"));
    assertNull(h.get("nextsignercertificate"));
    assertEquals(200L, h.get("prevstepid"));
    assertEquals("Pat Prev", h.get("prevsignername"));

    Map<String, Object> notes = rows("SELECT * FROM WorkflNotesHistory WHERE workflowHistoryId = " + id).get(0);
    assertEquals("pf note", notes.get("portfolionote"));
    assertEquals("step note", notes.get("stepnote"));

    List<Map<String, Object>> docs = rows("SELECT * FROM WorkflDocHistory WHERE workflowHistoryId = " + id
        + " ORDER BY documentOrder");
    // One document history row per document, in document order.
    assertEquals(2, docs.size());
    Map<String, Object> signed = docs.get(0);
    assertEquals(sha256("hello".getBytes(StandardCharsets.US_ASCII)), signed.get("documenthash"));
    assertEquals(sha256(cms), signed.get("signaturehash"));
    assertEquals("CN=Alice Signer", signed.get("signername"));
    assertEquals(HexUtil.encode(certificate.getEncoded()), signed.get("signercertificate"));
    // The CMS verifies against its own encapsulated content, so the status is VERIFIED.
    assertEquals(SignatureInfo.VERIFIED, signed.get("verifystatus"));
    assertEquals(Boolean.TRUE, signed.get("selected"), "mandatory");
    Map<String, Object> pdf = docs.get(1);
    assertNull(pdf.get("signaturehash"));
    // The unsigned document's data is stored as hex in pdfcontent.
    assertEquals(HexUtil.encode("%PDF-1.4 b".getBytes(StandardCharsets.US_ASCII)), pdf.get("pdfcontent"));
    assertEquals(Boolean.FALSE, pdf.get("selected"));
  }

  @Test
  void detailsWriteStepAndSignerChanges() throws Exception {
    WorkflowHistoryService service = history(alice);
    WorkflowStepManager steps = ctx.getStepManager();
    WorkflPfStep first = steps.getPfStepById(201L);
    WorkflPfStep second = steps.getPfStepById(202L);
    // Change from step 201 to step 202, with status code 9 given and no action comment.
    long id = service.recordHistoryWithDetails(portfolio(), first, new StepPairChange(first, second),
        new PortfolioAction(5, null), 9).getId();
    Map<String, Object> h = rows("SELECT * FROM WorkflowHistory WHERE workflowHistoryId = " + id).get(0);
    assertEquals(9L, h.get("statuscode"), "the code given replaces the related step");
    assertEquals("pf comment", h.get("comment"), "the portfolio's comment without one of the action");
    Map<String, Object> before = rows("SELECT * FROM WrflPfStepChange WHERE wrflPfStepChangeId = "
        + h.get("oldstepchangeid")).get(0);
    Map<String, Object> after = rows("SELECT * FROM WrflPfStepChange WHERE wrflPfStepChangeId = "
        + h.get("newstepchangeid")).get(0);
    assertEquals(301L, before.get("templatestepid"));
    assertEquals(31L, before.get("relatedstepid"));
    assertEquals(302L, after.get("templatestepid"));
    // The new change record links back to the old one, and both are recorded against step 201, the
    // step acted on.
    assertEquals(before.get("wrflpfstepchangeid"), after.get("prevchangeid"));
    assertEquals(201L, after.get("workflpfstepid"));
    assertTrue(rows("SELECT * FROM WorkflDocHistory WHERE workflowHistoryId = " + id).isEmpty(),
        "no document history for action 5");

    // Signers of step 201 first, then of step 202, so index 0 is Alice (501) and index 1 is Bob.
    List<WflPfStepSigner> signers = new ArrayList<>(steps.getStepSignersByIds(201L, 100L));
    signers.addAll(steps.getStepSignersByIds(202L, 100L));
    id = service.recordHistoryWithDetails(portfolio(), first, new SignerSwap(signers.get(0), signers.get(1)),
        new PortfolioAction(5, null), null).getId();
    h = rows("SELECT * FROM WorkflowHistory WHERE workflowHistoryId = " + id).get(0);
    Map<String, Object> oldSigner = rows("SELECT * FROM WflPfSgnrChange WHERE wflPfSgnrChangeId = "
        + h.get("oldsignerchangeid")).get(0);
    Map<String, Object> newSigner = rows("SELECT * FROM WflPfSgnrChange WHERE wflPfSgnrChangeId = "
        + h.get("newsignerchangeid")).get(0);
    assertEquals("Alice", oldSigner.get("name"));
    assertEquals(501L, oldSigner.get("stepsignerid"));
    assertEquals("Bob", newSigner.get("name"));
    assertEquals(oldSigner.get("wflpfsgnrchangeid"), newSigner.get("prevchangeid"));

    // Notes of 200 and 100 characters; the recorded text is cut to 255 characters, and since it
    // ends in "mm...", the cut falls inside the second note.
    id = service.recordHistoryWithDetails(portfolio(), first, new NoteList(List.of("n".repeat(200), "m".repeat(100))),
        new PortfolioAction(5, null), null).getId();
    String notes = (String) rows("SELECT notes FROM WorkflowHistory WHERE workflowHistoryId = " + id).get(0).get("notes");
    assertEquals(255, notes.length());
    assertTrue(notes.endsWith("mm..."), notes);
  }

  @Test
  void externalSessionAndDocumentTypeFilter() throws Exception {
    // Only documents of type 2 are to be written; the teardown clears this setting.
    TestServer.properties.setProperty("workflow.history.doctypes", "2");
    // External signer session with -504 as its user id and its own email and mobile number instead
    // of a profile.
    ExternalSessionContext external = new ExternalSessionContext("wf-ext", -504, 1, "en", 100L, 201L,
        "Ext@Example.org", "+499");
    WorkflowHistoryService service = history(external);
    long id = service.recordHistoryWithDetails(portfolio(), ctx.getStepManager().getPfStepById(201L),
        new HistoryEntryData("one", "two", null), new PortfolioAction(2, null), null).getId();
    Map<String, Object> h = rows("SELECT * FROM WorkflowHistory WHERE workflowHistoryId = " + id).get(0);
    // The external email is stored lowercased as the user name.
    assertEquals("ext@example.org", h.get("username"));
    assertEquals("+499", h.get("mobilephone"));
    assertEquals(-504L, h.get("userid"));
    assertEquals("two", h.get("seconddetail"));
    List<Map<String, Object>> docs = rows("SELECT docId FROM WorkflDocHistory WHERE workflowHistoryId = " + id);
    // Document 601 of type 1 is left out, and document 602 of type 2 remains.
    assertEquals(List.of(Map.of("docid", 602L)), docs, "only the document types of the setting");
  }
}
