package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static welroren.secsignerext.AdminResourcesTest.http;
import static welroren.secsignerext.AdminResourcesTest.sql;
import static welroren.secsignerext.AdminResourcesTest.value;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The signature portal's REST pages over HTTP: statistics (SPStatistic), preview (SPPreview),
 * archive downloads (SPArchive) and bulk signing (Bulk).
 */
class PortalResourcesTest {

  private static final String RIGHTS = "welroren.secsignid.rest.signatureportal.v1.";

  @TempDir
  static Path contentDir;
  static String alice;
  static String bob;

  @BeforeAll
  static void start() throws Exception {
    TestServer.properties.setProperty("secsignidportal.transferredfiles.contentdir", contentDir.toString());
    TestServer.start();
    alice = TestServer.login("alice");
    bob = TestServer.login("bob");
  }

  /** Adds a user of the organisation with the rights and logs it in. */
  static String user(long id, long orgId, String... rights) throws Exception {
    TestServer.addUser(id, "portal" + id, 1, rights);
    sql("UPDATE UserAccount SET OrgId = " + orgId + " WHERE Id = " + id);
    return TestServer.login("portal" + id);
  }

  static long insert(String sql, byte[]... blobs) throws Exception {
    Connection con = RequestContext.getInstance().openConnection();
    try (PreparedStatement ps = con.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS)) {
      for (int i = 0; i < blobs.length; i++) {
        ps.setBytes(i + 1, blobs[i]);
      }
      ps.executeUpdate();
      try (var keys = ps.getGeneratedKeys()) {
        keys.next();
        return keys.getLong(1);
      }
    } finally {
      RequestContext.getInstance().closeConnection(con);
    }
  }

  /** Job: the statistics of an organisation's portfolios, as JSON and as page. */
  @Test
  void countsPortfolios() throws Exception {
    String stats = user(7101, 71, RIGHTS + "SPStatistic.getSignaturePortalStatistic");
    sql("INSERT INTO Workflow (orgId, template) VALUES (71, TRUE)");
    long finished = insert("INSERT INTO WorkflPortfolio (orgId, statusId, created) VALUES (71, 3, CURRENT_TIMESTAMP)");
    long rejected = insert("INSERT INTO WorkflPortfolio (orgId, statusId) VALUES (71, 4)");
    insert("INSERT INTO WorkflDocument (workflPortfolioId, data) VALUES (" + finished + ", ?)", new byte[100]);
    insert("INSERT INTO WorkflDocument (workflPortfolioId, data) VALUES (" + finished + ", ?)", new byte[50]);
    sql("INSERT INTO WorkflPfStep (workflPortfolioId) VALUES (" + finished + ")",
        "INSERT INTO WorkflPfStep (workflPortfolioId) VALUES (" + finished + ")",
        "INSERT INTO WorkflPfStep (workflPortfolioId) VALUES (" + rejected + ")",
        "INSERT INTO WflPfStepSigner (workflPortfolioId) VALUES (" + finished + ")",
        "INSERT INTO WorkflowHistory (portfolioId, actionId, signatureType) VALUES (" + finished + ", 20, 4)",
        "INSERT INTO WorkflowHistory (portfolioId, actionId, signatureType) VALUES (" + finished + ", 20, 18)",
        "INSERT INTO WorkflowHistory (portfolioId, actionId, signatureType) VALUES (" + rejected + ", 21, 4)");

    JSONObject data = WorkflowPageTest.json("rest/signatureportal/v1/SPStatistic", stats);
    assertEquals(1, data.getInt("numberoftemplates"));
    assertEquals(2, data.getInt("numOfAllPortfolios"));
    assertEquals(1, data.getInt("numOfFinishedPortfolios"));
    assertEquals(1, data.getInt("numOfRejectedPortfolios"));
    assertEquals(0, data.getInt("smallestPortfolio"));
    assertEquals(150, data.getInt("biggestPortfolio"));
    assertEquals(75, data.getInt("averageSizePortfolio"));
    assertEquals(2, data.getInt("biggestPortfolioNumDoc"));
    assertEquals(1, data.getInt("leastStepsPortfolio"));
    assertEquals(2, data.getInt("mostStepsPortfolio"));
    assertEquals(1, data.getInt("mostSignerPortfolio"));
    assertEquals(1, data.getInt("numberOfQualifiedSignatures"));
    assertEquals(1, data.getInt("numberOfSimpleRemoteSignatures"));
    String page = WorkflowPageTest.html("rest/signatureportal/v1/SPStatistic", stats);
    assertTrue(page.contains("<td>150</td>"), page);
    assertEquals(403, http("GET", "rest/signatureportal/v1/SPStatistic", bob, null).statusCode());
  }

  /** An organisation without portfolios has zeros, also as least values. */
  @Test
  void statisticsWithoutPortfoliosAreZero() throws Exception {
    String stats = user(7102, 72, RIGHTS + "SPStatistic.getSignaturePortalStatistic");
    JSONObject data = WorkflowPageTest.json("rest/signatureportal/v1/SPStatistic", stats);
    for (String key : new String[] {"numOfAllPortfolios", "smallestPortfolio", "smallestPortfolioNumDoc",
        "leastSignerPortfolio", "leastStepsPortfolio", "biggestPortfolio", "numberOfQualifiedSignatures"}) {
      assertEquals(0, data.getLong(key), key);
    }
  }

  /** Job: the preview is open to sessions only; it has no path and takes no POST or DELETE. */
  @Test
  void previewNeedsSession() throws Exception {
    assertEquals(200, http("GET", "rest/signatureportal/v1/SPPreview", bob, null).statusCode());
    assertEquals(401, http("GET", "rest/signatureportal/v1/SPPreview", null, null).statusCode());
    assertEquals(400, http("GET", "rest/signatureportal/v1/SPPreview/x", bob, null).statusCode());
    assertEquals(405, http("POST", "rest/signatureportal/v1/SPPreview", bob, "a=b").statusCode());
    assertEquals(405, http("DELETE", "rest/signatureportal/v1/SPPreview", bob, null).statusCode());
  }

  /** Job: an archived document is downloaded once (with the archive right, as named file), then refused; its report. */
  @Test
  void downloadsArchiveDocumentOnce() throws Exception {
    long pf = insert("INSERT INTO ArchPortfolio (orgId, ownerId) VALUES (1, 3)");
    byte[] content = "signed contract".getBytes(StandardCharsets.UTF_8);
    byte[] report = "%PDF-1.4 report".getBytes(StandardCharsets.US_ASCII);
    long doc = insert("INSERT INTO ArchDocument (archPortfolioId, fileName, content, report) VALUES (" + pf
        + ", 'contract.txt', ?, ?)", content, report);
    String path = "rest/signatureportal/v1/SPArchive/Download/";

    HttpResponse<byte[]> first = bytes(path + "Document/" + doc, alice);
    assertEquals(200, first.statusCode());
    assertArrayEquals(content, first.body());
    assertEquals("attachment; filename=\"contract.txt\"", first.headers().firstValue("Content-Disposition").orElse(null));
    assertEquals(403, bytes(path + "Document/" + doc, alice).statusCode());
    assertEquals("{\"downloadCount\":1}", value("SELECT options FROM ArchDocument WHERE archDocumentId = " + doc));
    assertTrue(value("SELECT hash FROM ArchPortfolio WHERE archPortfolioId = " + pf) != null);

    HttpResponse<byte[]> pdf = bytes(path + "Report/" + doc, alice);
    assertArrayEquals(report, pdf.body());
    assertEquals("application/pdf", pdf.headers().firstValue("Content-Type").orElse("").split(";")[0]);
    assertEquals(405, http("POST", path + "Document/" + doc, alice, "a=b").statusCode());
    assertEquals(405, http("DELETE", path + "Document/" + doc, alice, null).statusCode());
  }

  /** The owner may download without the archive right; anybody else needs it. */
  @Test
  void archiveDownloadNeedsOwnerOrRight() throws Exception {
    long pf = insert("INSERT INTO ArchPortfolio (orgId, ownerId) VALUES (1, 3)");
    long doc = insert("INSERT INTO ArchDocument (archPortfolioId, fileName, content) VALUES (" + pf + ", 'a.txt', ?)",
        new byte[] {1, 2});
    String path = "rest/signatureportal/v1/SPArchive/Download/";
    assertEquals(200, bytes(path + "Document/" + doc, bob).statusCode());
    assertEquals(403, bytes(path + "Document/" + doc, user(7103, 1)).statusCode());
    assertEquals(400, bytes(path + "Report/" + doc, bob).statusCode());
  }

  static HttpResponse<byte[]> bytes(String path, String cookie) throws Exception {
    return TestServer.client.send(java.net.http.HttpRequest.newBuilder(URI.create("http://localhost:" + TestServer.port
        + "/" + path)).header("Cookie", cookie).build(), BodyHandlers.ofByteArray());
  }

  /** POSTs the CSV files, each as csv_file, to the path. */
  static HttpResponse<String> csv(String path, String cookie, String... csvs) throws Exception {
    String boundary = "----csvb0undary";
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    for (String csv : csvs) {
      body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"csv_file\"; filename=\"signers.csv\""
          + "\r\nContent-Type: text/csv\r\n\r\n" + csv + "\r\n").getBytes(StandardCharsets.UTF_8));
    }
    body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
    return TestServer.client.send(java.net.http.HttpRequest.newBuilder(URI.create("http://localhost:" + TestServer.port
        + "/" + path)).header("Content-Type", "multipart/form-data; boundary=" + boundary).header("Cookie", cookie)
        .POST(BodyPublishers.ofByteArray(body.toByteArray())).build(), BodyHandlers.ofString());
  }

  /** Job: signers from a CSV file into the session, replaced by the form, then the bulk process with them. */
  @Test
  void startsBulkSigningWithCsvSigners() throws Exception {
    String carol = user(7104, 1, RIGHTS + "SPWorkflow.createWorkflow", RIGHTS + "Bulk.Signature");
    HttpResponse<String> r = csv("rest/signatureportal/v1/Bulk/CSVImport", carol,
        "email;name\r\nann@example.org;Ann\r\n\"bo@example.org\";\"Bo; B.\"\r\n");
    assertEquals(200, r.statusCode(), r.body());
    JSONObject signers = new JSONObject(r.body()).getJSONObject("bulkSignSignerCSVValuesMap");
    assertEquals("Bo; B.", signers.getJSONObject("bo@example.org").getString("name"));

    r = http("POST", "rest/signatureportal/v1/Bulk/CSVImport/update", carol,
        "UpdatedUsers=" + java.net.URLEncoder.encode("{\"cy@example.org\":\"Cy\"}", StandardCharsets.UTF_8));
    assertEquals("{\"bulkSignSignerCSVValuesMap\":{\"cy@example.org\":\"Cy\"}}", r.body());

    assertEquals(200, http("POST", "rest/signatureportal/v1/Bulk", carol, "start=1").statusCode());
    assertEquals("{\"cy@example.org\":\"Cy\"}", value("SELECT CAST(signers AS VARCHAR(1000)) FROM BulkSignProcess WHERE bulkSignProcessId = "
        + "(SELECT MAX(bulkSignProcessId) FROM BulkSignProcess)"));
  }

  /** Job: the signers of every CSV file of one import go into the session. */
  @Test
  void csvImportTakesTheSignersOfEveryFile() throws Exception {
    String erin = user(7107, 1, RIGHTS + "SPWorkflow.createWorkflow");
    HttpResponse<String> r = csv("rest/signatureportal/v1/Bulk/CSVImport", erin, "email;name\r\nann@example.org;Ann\r\n",
        "email;name\r\nbo@example.org;Bo\r\n");
    assertEquals(200, r.statusCode(), r.body());
    JSONObject signers = new JSONObject(r.body()).getJSONObject("bulkSignSignerCSVValuesMap");
    assertEquals("Ann", signers.getJSONObject("ann@example.org").getString("name"));
    assertEquals("Bo", signers.getJSONObject("bo@example.org").getString("name"));
  }

  /** Bulk signing needs the right to create workflows, and with signers in the session the bulk right. */
  @Test
  void bulkSigningNeedsRights() throws Exception {
    assertEquals(403, csv("rest/signatureportal/v1/Bulk/CSVImport", bob, "email\r\na@b.c\r\n").statusCode());
    String dave = user(7105, 1, RIGHTS + "SPWorkflow.createWorkflow");
    assertEquals(200, csv("rest/signatureportal/v1/Bulk/CSVImport", dave, "email\r\na@b.c\r\n").statusCode());
    assertEquals(403, http("POST", "rest/signatureportal/v1/Bulk", dave, "start=1").statusCode());
    assertEquals(422, http("POST", "rest/signatureportal/v1/Bulk/CSVImport", user(7106, 1,
        RIGHTS + "SPWorkflow.createWorkflow"), "a=b").statusCode());
  }
}
