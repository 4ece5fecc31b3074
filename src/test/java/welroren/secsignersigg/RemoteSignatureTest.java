/*
 * Drives remote signing through five provider types and three kinds of document. The setup starts
 * the server, gives user 61 two signature rights and inserts one provider row per type, plus
 * accounts for each provider. The helpers run resource methods in one committed transaction, call
 * the REST endpoints with the user's cookie, and count rows of the signature history. Tests share
 * static state: the providers array holds row IDs indexed by provider type, and the start method
 * must run before any test reads it. The tests cover which providers are offered, signing,
 * checking, XML verification, seals, provider errors, partial failure, the PDF's transaction
 * number and the options offered to a portal signer.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welroren.pdf.PDFAnnotationDataItem;
import welroren.remotesig.DocusignApplianceService;
import welroren.remotesig.SignMeService;
import welroren.remotesig.SwisscomService;
import welroren.secpki.bo.RemoteSigProv;
import welroren.secsignerext.ExternalSessionContext;
import welroren.secsignerext.HttpResponse;
import welroren.secsignerext.LicensedContext;
import welroren.secsignerext.RequestContext;
import welroren.secsignerext.RequestParams;
import welroren.secsignerext.RequestPath;
import welroren.secsignerext.ServerMain;
import welroren.secsignerext.ServiceFactory;
import welroren.secsignerext.TestServer;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * Remote signatures with the stand-ins of the providers (sign-me types 1 and 2, Swisscom types 3
 * and 4, the DocuSign appliance type 5): the providers behind the licence check, a signature of a
 * PDF, an XML document and a text started, followed (over REST, as the provider sends the user
 * back) and embedded, seals, and the errors of a provider. What lies behind the licence check is
 * called directly, with a licensed context.
 */
class RemoteSignatureTest {

  /**
   * Prefix of the right names; setup appends "Qualified.Signature" and "DigitalSeal.Signature" to
   * it.
   */
  static final String RIGHT = "welroren.secsignid.rest.signatureportal.v1.RemoteSignature.";
  /**
   * Redirects are never followed, so a test can read the provider's 302 and its Location header
   * itself.
   */
  static final HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();
  static SignMeService signMe;
  static SwisscomService swisscom;
  static DocusignApplianceService docusign;
  static RequestContext licensed;
  static String remy;
  /**
   * Indexed by provider type 1 to 5; index 0 stays unused, which is why the length is 6.
   */
  static final long[] providers = new long[6];
  /**
   * ID of a type-3 provider flagged only as advanced; it is left out of remy's offer and is the
   * only provider offered once the step asks for its signature kind.
   */
  static long advancedOnly;

  @BeforeAll
  static void start() throws Exception {
    TestServer.start();
    TestServer.addUser(61, "remy", 1, RIGHT + "Qualified.Signature", RIGHT + "DigitalSeal.Signature");
    // Holds the cookie as "name=value"; call() takes the part after '=' as the session ID.
    remy = TestServer.login("remy");
    // Passed as the context to every resource method the tests call directly.
    licensed = LicensedContext.create();
    signMe = new SignMeService();
    swisscom = new SwisscomService();
    docusign = new DocusignApplianceService();
    docusign.addUser("remy-dsa", "dsa-pw");
    signMe.addIdentity(swisscom.getUnitCertificate());
    // Indexed by type like providers: types 1 and 2 share one service URL, types 3 and 4 another.
    String[] urls = {null, signMe.getUrl(), signMe.getUrl(), swisscom.getUrl(), swisscom.getUrl(), docusign.getUrl()};
    for (int type = 1; type <= 5; type++) {
      // Each of the five providers is qualified, able to seal and enabled, so each can be offered
      // to remy.
      providers[type] = insert("INSERT INTO RemoteSigProv (orgId, type, name, applianceUrl, qualified, seal, enabled)"
          + " VALUES (1, ?, ?, ?, TRUE, TRUE, TRUE)", type, "provider " + type, urls[type]);
    }
    advancedOnly = insert("INSERT INTO RemoteSigProv (orgId, type, name, applianceUrl, advanced, enabled) VALUES (1, 3, 'adv', ?, TRUE, TRUE)",
        swisscom.getUrl());
    // A disabled provider; the offered list is expected to leave it out.
    insert("INSERT INTO RemoteSigProv (orgId, type, name, applianceUrl, qualified, enabled) VALUES (1, 1, 'off', ?, TRUE, FALSE)",
        signMe.getUrl());
    // Remy's accounts differ by type: a user name for type 1, an identity ID for type 2, and a
    // name and password for type 5; types 3 and 4 get no account row.
    insert("INSERT INTO RemSigProvAccnt (userIdId, remoteSigProvId, username) VALUES (61, ?, 'remy@sign-me')", providers[1]);
    insert("INSERT INTO RemSigProvAccnt (userIdId, remoteSigProvId, identityId) VALUES (61, ?, 'identity:7:CN=Remy')", providers[2]);
    insert("INSERT INTO RemSigProvAccnt (userIdId, remoteSigProvId, username, password) VALUES (61, ?, 'remy-dsa', 'dsa-pw')",
        providers[5]);
    // User 62 holds a wrong password at the type-5 provider, which the error test expects to be
    // reported.
    insert("INSERT INTO RemSigProvAccnt (userIdId, remoteSigProvId, username, password) VALUES (62, ?, 'remy-dsa', 'wrong')",
        providers[5]);
  }

  static long insert(String sql, Object... values) throws Exception {
    Connection con = RequestContext.getInstance().openConnection();
    // Parameters bind 1-based in argument order; the generated key is read after commit, and 0 is
    // returned when the statement makes none.
    try (PreparedStatement ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
      for (int i = 0; i < values.length; i++) {
        ps.setObject(i + 1, values[i]);
      }
      ps.executeUpdate();
      con.commit();
      ResultSet keys = ps.getGeneratedKeys();
      return keys.next() ? keys.getLong(1) : 0;
    } finally {
      RequestContext.getInstance().closeConnection(con);
    }
  }

  static long count(String where) throws Exception {
    Connection con = RequestContext.getInstance().openConnection();
    // The condition is pasted into the SQL as given; the tests pass only strings they build
    // themselves.
    try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM RemoteSigHstry WHERE " + where)) {
      rs.next();
      return rs.getLong(1);
    } finally {
      RequestContext.getInstance().closeConnection(con);
    }
  }

  /**
   * Lets a lambda receive both the resource and the open connection that call() commits.
   */
  interface Call<T> {
    T run(RemoteSignatureResource resource, Connection con) throws Exception;
  }

  /** Runs the call on the resource of the session (remy's when null) in one committed transaction. */
  static <T> T call(ServiceFactory session, Call<T> call) throws Exception {
    // A minimal GET request is parsed only to build the request parameters and path the resource
    // needs.
    byte[] raw = "GET /rest/v1/RemoteSignature HTTP/1.1\r\nHost: localhost\r\nUser-Agent: tester\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
    RequestParams params = new RequestParams(new ByteArrayInputStream(raw));
    RemoteSignatureResource resource = new RemoteSignatureResource(null, params, new RequestPath(params), 1L,
        session != null ? session : RequestContext.getInstance().findSession(remy.substring(remy.indexOf('=') + 1)));
    Connection con = RequestContext.getInstance().openConnection();
    try {
      // The commit happens only on success; if the call throws, the connection is closed without
      // it.
      T result = call.run(resource, con);
      con.commit();
      return result;
    } finally {
      RequestContext.getInstance().closeConnection(con);
    }
  }

  static java.net.http.HttpResponse<String> http(String method, String url, String body) throws Exception {
    // Every request carries remy's cookie and the form content type; a null body sends no body at
    // all.
    return client.send(java.net.http.HttpRequest.newBuilder(URI.create(url)).header("Cookie", remy)
        .header("Content-Type", "application/x-www-form-urlencoded")
        .method(method, body == null ? BodyPublishers.noBody() : BodyPublishers.ofString(body)).build(), BodyHandlers.ofString());
  }

  /** The state of the signature process as the user's browser gets it when sent back by the provider. */
  static JSONObject check(String processId) throws Exception {
    // Reads the state through the UI endpoint, the same way the browser does when the provider
    // sends the user back.
    java.net.http.HttpResponse<String> r = http("GET", "http://localhost:" + TestServer.port
        + "/rest/signatureportal/v1/ui/SignatureProcess/" + processId, null);
    assertEquals(200, r.statusCode(), r.body());
    return new JSONObject(r.body());
  }

  /** A PDF, an XML document and a text of the portfolio step, for the action type. */
  static List<DocumentItem> documents(long portfolioId, int actionType) throws Exception {
    WorkflPortfolio portfolio = new WorkflPortfolio();
    portfolio.setId(portfolioId);
    WorkflPfStep step = new WorkflPfStep();
    // The step ID is the portfolio ID times ten, so portfolio 940 gets step 9400, matching the
    // portal signer in the last test.
    step.setId(portfolioId * 10);
    WorkflowItemRef ref = new WorkflowItemRef(portfolio, step);
    List<DocumentItem> documents = new ArrayList<>();
    // The order is fixed: tests read the PDF at index 0, the XML at 1 and the text at 2.
    String[] names = {"contract.pdf", "list.xml", "note.txt"};
    byte[][] contents = {SigningServicesTest.pdf("Contract", null), SigningServicesTest.TRUSTED_LIST.getBytes(StandardCharsets.UTF_8),
        "Pay 100 EUR".getBytes(StandardCharsets.UTF_8)};
    for (int i = 0; i < names.length; i++) {
      DocumentItem item = new DocumentItem();
      item.setName(names[i]);
      item.setContent(contents[i]);
      item.setActionType(actionType);
      item.setItemRef(ref);
      documents.add(item);
    }
    return documents;
  }

  static Map<String, Object> start(int type, List<DocumentItem> documents, long userId) throws Exception {
    // The account is looked up for the given user at the provider of that type; seals pass user 0.
    return call(null, (resource, con) -> resource.startRemoteSignature(licensed, con, providers[type],
        new AccountStore(licensed, null).find(userId, providers[type], con), false, null, documents, null));
  }

  @Test
  void withoutLicenceNoProvidersAreOffered() throws Exception {
    String base = "http://localhost:" + TestServer.port + "/rest/v1/RemoteSignature/";
    assertEquals(0, new JSONObject(http("GET", base + "Providers", null).body()).getJSONArray("providers").length());
    long document = SigningServicesTest.document("note.txt", "Pay".getBytes(StandardCharsets.UTF_8), null);
    java.net.http.HttpResponse<String> r = http("POST", base + "SignatureProcess", "documentid=" + document + "&providerid=" + providers[1]);
    assertEquals(400, r.statusCode(), r.body());
    assertTrue(r.body().contains("no remote signature provider is configured"), r.body());

    // behind the check: the enabled providers of the rights the user holds; none without rights
    List<RemoteSigProv> offered = call(null, (resource, con) -> resource.getAvailableRemoteProviders(licensed, con));
    // Only the five qualified-and-seal providers match remy's rights; the disabled one and the
    // advanced-only one are left out.
    assertEquals(List.of(providers[1], providers[2], providers[3], providers[4], providers[5]),
        offered.stream().map(RemoteSigProv::getId).toList());
    // A session with an empty set of rights is offered no provider at all.
    ServiceFactory bob = new ServiceFactory("b", 3, "bob", 1, 1, null, Set.of(), true);
    assertTrue(call(bob, (resource, con) -> resource.getAvailableRemoteProviders(licensed, con)).isEmpty());
  }

  @Test
  void eachProviderSignsAPdfAnXmlDocumentAndAText() throws Exception {
    // The expected state right after start, by type; type 5 is already signed and gives no
    // redirect.
    String[] started = {null, "REQUESTED", "REQUESTED", "PENDING", "PENDING", "SIGNED"};
    for (int type = 1; type <= 5; type++) {
      List<DocumentItem> documents = documents(900 + type, 9);
      Map<String, Object> ret = start(type, documents, 61);
      String id = (String) ret.get("sigprocessid");
      String redirect = (String) ret.get("redirect");
      assertEquals(started[type], ret.get("signaturestate"), "type " + type);
      // Start writes one phase-1 history row per document, so three for the three documents; after
      // signing there are three phase-2 rows.
      assertEquals(3, count("portfolioId = " + (900 + type) + " AND phase = 1 AND signerId = 61 AND providerType = " + type));
      if (type < 5) {
        assertEquals(started[type], check(id).getString("signaturestate"), "type " + type);
        // the user signs at the provider, which sends sign-me's users back to the process
        java.net.http.HttpResponse<String> signed = http(type == 2 ? "POST" : "GET", redirect, type == 2 ? "" : null);
        if (type <= 2) {
          // Types 1 and 2 answer with a 302 back to the process URL, and the start result names
          // the method the browser must use.
          assertEquals(302, signed.statusCode());
          assertTrue(signed.headers().firstValue("Location").orElseThrow().endsWith("/rest/signatureportal/v1/ui/SignatureProcess/" + id));
          assertEquals(type == 1 ? "GET" : "POST", ret.get("redirectmethod"));
        }
      } else {
        assertNull(redirect);
      }
      assertEquals("SIGNED", check(id).getString("signaturestate"), "type " + type);
      assertTrue(new String(documents.get(0).getSignature(), StandardCharsets.ISO_8859_1).contains("/ByteRange"));
      assertEquals("contract-signed.pdf", documents.get(0).getSignatureFileName());
      assertTrue(new String(documents.get(1).getSignature(), StandardCharsets.UTF_8).contains("SignatureValue>"));
      assertEquals("note.txt.pkcs7", documents.get(2).getSignatureFileName());
      assertEquals(3, count("portfolioId = " + (900 + type) + " AND phase = 2"));
      Map<String, Object> result = call(null, (resource, con) -> resource.checkSignatureProcess(id, licensed, con));
      // A second check of a finished process is expected to return the very same map instance.
      assertSame(result, call(null, (resource, con) -> resource.checkSignatureProcess(id, licensed, con)));
    }
  }

  @Test
  void anXmlSignatureWithTheBundledSettingsCoversTheDocument() throws Exception {
    Properties bundled = new Properties();
    try (InputStream in = ServerMain.class.getResourceAsStream("/secsigner.properties")) {
      bundled.load(in);
    }
    // Copies the bundled "xml-" settings into the server properties, and the finally block removes
    // them so other tests run without them.
    List<String> keys = bundled.stringPropertyNames().stream().filter(key -> key.startsWith("xml-")).toList();
    keys.forEach(key -> TestServer.properties.setProperty(key, bundled.getProperty(key)));
    try {
      List<DocumentItem> documents = documents(960, 9);
      assertEquals("SIGNED", check((String) start(5, documents, 61).get("sigprocessid")).getString("signaturestate"));
      String signed = new String(documents.get(1).getSignature(), StandardCharsets.UTF_8);
      // The second string changes the TSL version from 5 to 6 after signing, so only the untouched
      // document should verify; the reference comparison picks the expected result.
      for (String xml : new String[] {signed, signed.replace(">5</TSLVersionIdentifier>", ">6</TSLVersionIdentifier>")}) {
        Map<String, Object> result = call(null, (resource, con) -> resource.verifyDocumentSignature(null, null,
            new HttpResponse(xml.getBytes(StandardCharsets.UTF_8), "list-signed.xml"), null, false, null, false, con));
        assertEquals(xml == signed, result.get("sigcheckresult"), xml);
      }
    } finally {
      keys.forEach(TestServer.properties::remove);
    }
  }

  @Test
  void sealsAreSignedAtOnceWithTheSessionClosed() throws Exception {
    // With user 0 a seal is signed during start itself: no redirect, and the type-3/4 service
    // keeps no open session.
    for (int type : new int[] {3, 1}) {
      List<DocumentItem> documents = documents(910 + type, 17);
      Map<String, Object> ret = start(type, documents, 0);
      assertEquals("SIGNED", ret.get("signaturestate"));
      assertNull(ret.get("redirect"));
      assertEquals(0, swisscom.getOpenSessions());
      assertEquals("SIGNED", check((String) ret.get("sigprocessid")).getString("signaturestate"), "type " + type);
      assertEquals("note.txt.pkcs7", documents.get(2).getSignatureFileName());
    }
  }

  @Test
  void aProviderErrorIsReportedAndTheSessionClosed() throws Exception {
    Map<String, Object> ret = start(3, documents(920, 9), 61);
    // Answering "no" at the provider makes the check report the refusal, reset the state to NONE
    // and close the provider session.
    assertEquals(200, http("GET", ret.get("redirect") + "?answer=no", null).statusCode());
    JSONObject state = check((String) ret.get("sigprocessid"));
    assertTrue(state.getString("error").endsWith("(The user refused to sign.)"), state.toString());
    assertEquals("NONE", state.getString("signaturestate"));
    assertEquals(0, swisscom.getOpenSessions());
    // User 62's wrong password fails at start, and the message is expected to carry the provider's
    // text.
    ServiceException e = assertThrows(ServiceException.class, () -> start(5, documents(921, 9), 62));
    assertTrue(e.getMessage().contains("Wrong user name or password."), e.getMessage());
  }

  @Test
  void aDocumentThatFailsDoesNotStopTheOthersBeingEmbedded() throws Exception {
    for (int type : new int[] {3, 5}) {
      List<DocumentItem> documents = documents(930 + type, 9);
      // Moves the text to the front, so the document made to fail comes before the PDF and the
      // XML.
      documents.add(0, documents.remove(2));
      Map<String, Object> ret = start(type, documents, 61);
      if (ret.get("redirect") != null) {
        http("GET", (String) ret.get("redirect"), null);
      }
      // Flipping the lowest bit of the first byte after start changes the text, so its signature
      // cannot be embedded; the state then becomes OK_FINISHED while the PDF, now at index 1, and
      // the XML still get their signed files.
      documents.get(0).getContent()[0] ^= 1;
      assertEquals("OK_FINISHED", check((String) ret.get("sigprocessid")).getString("signaturestate"));
      assertEquals("contract-signed.pdf", documents.get(1).getSignatureFileName(), "type " + type);
      assertNotNull(documents.get(2).getSignatureFileName());
    }
  }

  @Test
  void aSignedPdfNotesThePortfoliosTransactionNumber() throws Exception {
    // Adds an annotation type with display off, and gives the PDF one empty annotation.
    insert("INSERT INTO SigAnnotation (orgId, typeId, displayAnnotation) VALUES (1, 2, FALSE)");
    List<DocumentItem> documents = documents(950, 9);
    documents.get(0).setAnnotations(new PDFAnnotationDataItem[] {new PDFAnnotationDataItem()});
    check((String) start(5, documents, 61).get("sigprocessid"));
    // The portfolio's transaction number is expected to be eight digits and to appear in the
    // signed PDF's custom metadata, under a key that ends with the portfolio ID.
    String tan = documents.get(0).getItemRef().getPortfolio().getTan();
    assertTrue(tan.matches("\\d{8}"), tan);
    try (PDDocument signed = Loader.loadPDF(documents.get(0).getSignature())) {
      assertEquals(tan, signed.getDocumentInformation().getCustomMetadataValue("SecSignSP-TAN-950"));
    }
  }

  @Test
  void aPortalSignerIsOfferedTheProvidersOfTheStepsSignature() throws Exception {
    // An external signer bound to portfolio 940 and step 9400, the step built by documents(940,
    // ...).
    ExternalSessionContext signer = new ExternalSessionContext("ext-q", -7, 1, "en", 940L, 9400L, "ext@example.com", null);
    assertEquals(5, call(signer, (resource, con) -> resource.getAvailableRemoteProviders(licensed, con)).size());
    // Once the step has an action option of type 8, only the advanced-only provider is expected to
    // be offered.
    insert("INSERT INTO WflActionOption (workflPfStepId, accessTypeId, actionTypeId) VALUES (9400, 1, 8)");
    assertEquals(List.of(advancedOnly), call(signer, (resource, con) -> resource.getAvailableRemoteProviders(licensed, con))
        .stream().map(RemoteSigProv::getId).toList());
  }
}
