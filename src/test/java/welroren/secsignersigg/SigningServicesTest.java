/*
 * Exercises the signing endpoints of a server started once for the whole class, mostly over HTTP
 * as the logged-in users alice and bob, and calls a few server-side methods directly. The startup
 * step builds a self-signed RSA certificate and packs it into a PKCS#12 store with the password
 * "secret". sign() uploads a file together with that store to the signer, then follows the
 * download links found in the returned page. Other helpers insert database rows directly through
 * the RequestContext connection, so tests can address documents by their generated id. resource()
 * builds a RemoteSignatureResource over a real local socket pair. Tests that change shared server
 * properties or configuration rows restore them in finally blocks.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.ParseException;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welroren.secsignerext.HttpConnection;
import welroren.secsignerext.RequestContext;
import welroren.secsignerext.RequestParams;
import welroren.secsignerext.RequestPath;
import welroren.secsignerext.ServiceFactory;
import welroren.secsignerext.TestServer;
import welroren.secsignerext.XmlParser;
import welroren.workflow.bo.WorkflDocument;
import welroren.secsignerext.XmlSignature;

/**
 * The signing services on the running server: document information and verification, forms,
 * annotation settings, the XAdES skeleton, signature processes and their history, and the trusted
 * list signer (rest/v1/Signature) with a PKCS#12 soft key.
 */
class SigningServicesTest {

  /**
   * One client sends every request; it keeps no cookies, so the session travels only in the
   * explicit Cookie header that http() sets.
   */
  static final HttpClient client = HttpClient.newHttpClient();
  /**
   * The signer test compares the downloaded document with this exact string, and the skeleton test
   * expects the signature right after TSLVersionIdentifier, so edits here change those assertions.
   */
  static final String TRUSTED_LIST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><TrustServiceStatusList xmlns=\"http://uri.etsi.org/02231/v2#\""
      + " Id=\"tsl\"><SchemeInformation><TSLVersionIdentifier>5</TSLVersionIdentifier></SchemeInformation><!-- c --></TrustServiceStatusList>";
  @TempDir
  static Path contentDir;
  /**
   * Cookie strings as returned by TestServer.login; resource() takes the part after the first '='
   * as the session id.
   */
  static String alice;
  static String bob;
  /**
   * PKCS#12 bytes holding one private key under the alias "key", protected by the password
   * "secret".
   */
  static byte[] softKey;

  @BeforeAll
  static void start() throws Exception {
    // The directory is only filled in when the property is absent, so a value configured elsewhere
    // is kept; it is set before start() so the server has it from the first request.
    if (TestServer.properties.getProperty("secsignidportal.transferredfiles.contentdir") == null) {
      TestServer.properties.setProperty("secsignidportal.transferredfiles.contentdir", contentDir.toString());
    }
    TestServer.start();
    alice = TestServer.login("alice");
    bob = TestServer.login("bob");
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    KeyPair keys = generator.generateKeyPair();
    // Issuer and subject are both CN=List Operator with serial 1, and the certificate signs itself
    // with its own private key; the verify test expects this subject as the signer.
    Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
        new X500Name("CN=List Operator"), BigInteger.ONE, new Date(0), new Date(4102444800000L), new X500Name("CN=List Operator"),
        keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    KeyStore store = KeyStore.getInstance("PKCS12");
    // An empty store must be loaded before entries can be set, otherwise setKeyEntry throws.
    store.load(null, null);
    // The key password equals the store password, so the single password sent by sign() opens
    // both; "secret" succeeds and "wrong" yields a 400.
    store.setKeyEntry("key", keys.getPrivate(), "secret".toCharArray(), new Certificate[] {certificate});
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    store.store(out, "secret".toCharArray());
    softKey = out.toByteArray();
  }

  /**
   * Always targets localhost on TestServer.port. A null body sends no body, and Content-Type is
   * only added when type is non-null. The raw bytes are returned so each caller can decode them in
   * the charset it needs.
   */
  static HttpResponse<byte[]> http(String method, String path, String cookie, String type, byte[] body) throws Exception {
    java.net.http.HttpRequest.Builder request = java.net.http.HttpRequest.newBuilder(URI.create("http://localhost:" + TestServer.port + "/" + path))
        .header("Cookie", cookie).method(method, body == null ? BodyPublishers.noBody() : BodyPublishers.ofByteArray(body));
    return client.send(type == null ? request.build() : request.header("Content-Type", type).build(), BodyHandlers.ofByteArray());
  }

  /**
   * Always sends as alice and asserts status 200 with the body as the failure message, so an error
   * response shows the server's text before parsing is attempted.
   */
  static JSONObject json(String method, String path, String type, byte[] body) throws Exception {
    HttpResponse<byte[]> r = http(method, path, alice, type, body);
    assertEquals(200, r.statusCode(), new String(r.body(), StandardCharsets.UTF_8));
    return new JSONObject(new String(r.body(), StandardCharsets.UTF_8));
  }

  /** A multipart body of name, file name, data triples (file name null: a plain field). */
  static byte[] multipart(Object... parts) throws Exception {
    // The parts are read in triples: name, file name, data. A length that is not a multiple of 3
    // runs past the array, and data that is not a byte[] fails the cast. For example, ("pwd",
    // null, bytes("x")) writes a part with name="pwd", no filename and the body x.
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    for (int i = 0; i < parts.length; i += 3) {
      body.write(("--b0undary\r\nContent-Disposition: form-data; name=\"" + parts[i] + "\""
          + (parts[i + 1] == null ? "" : "; filename=\"" + parts[i + 1] + "\"") + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
      body.write((byte[]) parts[i + 2]);
      body.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }
    body.write("--b0undary--\r\n".getBytes(StandardCharsets.UTF_8));
    return body.toByteArray();
  }

  /**
   * The boundary must match the literal written by multipart(), otherwise the server cannot split
   * the body.
   */
  static final String MULTIPART = "multipart/form-data; boundary=b0undary";

  /** Signs the file with the trusted list signer: the page, the document and the signature. */
  static String[] sign(String name, byte[] data, String password) throws Exception {
    // On success, returns {path, page html, downloaded document, downloaded signature}; on a
    // non-200 status or a page without the link, returns {status as text, html}, which is how the
    // wrong-password check reads "400" from slot 0.
    HttpResponse<byte[]> page = http("POST", "rest/v1/Signature", alice, MULTIPART, multipart("sig_file", name, data,
        "softkeypkcs12", "key.p12", softKey, "pwd", null, password.getBytes(StandardCharsets.UTF_8)));
    String html = new String(page.body(), StandardCharsets.UTF_8);
    // Captures the path without its leading slash and query. For example,
    // href="/rest/v1/Signature/abc?download-sig" yields rest/v1/Signature/abc, which http() can
    // use because it adds the slash itself.
    Matcher link = Pattern.compile("href=\"/(rest/v1/Signature/[^?]+)\\?download-sig\"").matcher(html);
    if (page.statusCode() != 200 || !link.find()) {
      return new String[] {String.valueOf(page.statusCode()), html};
    }
    // Both downloads are decoded as ISO-8859-1, which maps each byte to one char, so bytes() turns
    // them back into the exact binary content.
    return new String[] {link.group(1), html, new String(http("GET", link.group(1) + "?download", alice, null, null).body(),
        StandardCharsets.ISO_8859_1), new String(http("GET", link.group(1) + "?download-sig", alice, null, null).body(), StandardCharsets.ISO_8859_1)};
  }

  /**
   * Inverse of the ISO-8859-1 decoding used in sign(): each char below 256 becomes the same byte
   * value.
   */
  static byte[] bytes(String latin1) {
    return latin1.getBytes(StandardCharsets.ISO_8859_1);
  }

  /** A PDF of two pages with the title, a signature marker on page 1, text fields and catalog info. */
  static byte[] pdf(String title, String catalogInfoKey) throws Exception {
    // Builds two A4 pages, putting the marker text only on the first. The two text fields are
    // placed on page 0 with city above notes. When catalogInfoKey is non-null, an Info dictionary
    // is placed in the catalog, where that key maps to "TAN-42".
    try (PDDocument document = new PDDocument()) {
      document.getDocumentInformation().setTitle(title);
      for (int i = 0; i < 2; i++) {
        PDPage page = new PDPage(PDRectangle.A4);
        document.addPage(page);
        try (PDPageContentStream content = new PDPageContentStream(document, page)) {
          content.beginText();
          content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
          content.newLineAtOffset(72, 700);
          content.showText(i == 0 ? "Please sign here: [[signature]]" : "Page two");
          content.endText();
        }
      }
      PDAcroForm form = new PDAcroForm(document);
      document.getDocumentCatalog().setAcroForm(form);
      PDResources resources = new PDResources();
      // setValue further down builds widget appearances from the default appearance, which names
      // /Helv, so that font must be registered in the default resources under the same name.
      resources.put(COSName.HELV, new PDType1Font(Standard14Fonts.FontName.HELVETICA));
      form.setDefaultResources(resources);
      form.setDefaultAppearance("/Helv 0 Tf 0 g");
      for (String name : new String[] {"city", "notes"}) {
        PDTextField field = new PDTextField(form);
        field.setPartialName(name);
        field.setMultiline(name.equals("notes"));
        PDAnnotationWidget widget = field.getWidgets().get(0);
        // PDF y grows upward, so city at y 600 lies above notes at y 500; the form test relies on
        // this order.
        widget.setRectangle(new PDRectangle(72, name.equals("city") ? 600 : 500, 200, 20));
        widget.setPage(document.getPage(0));
        // The widget goes into the page's annotations and the field into the form, so the field is
        // both shown on page 0 and listed in the AcroForm; setValue comes after that linking.
        document.getPage(0).getAnnotations().add(widget);
        form.getFields().add(field);
        field.setValue(name.equals("city") ? "Berlin" : "");
      }
      if (catalogInfoKey != null) {
        COSDictionary info = new COSDictionary();
        info.setString(catalogInfoKey, "TAN-42");
        // This Info dictionary sits in the document catalog, separate from the trailer's document
        // information that setTitle fills.
        document.getDocumentCatalog().getCOSObject().setItem(COSName.INFO, info);
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      document.save(out);
      return out.toByteArray();
    }
  }

  /**
   * Inserts the row directly and returns its generated id, which tests put into URL paths. Either
   * data or signature may be null; the verification test stores the signed PDF only as the
   * signature. The connection goes back to RequestContext even when the insert fails.
   */
  static long document(String name, byte[] data, byte[] signature) throws Exception {
    Connection con = RequestContext.getInstance().openConnection();
    try (PreparedStatement ps = con.prepareStatement("INSERT INTO WorkflDocument (fileName, data, signature) VALUES (?, ?, ?)",
        Statement.RETURN_GENERATED_KEYS)) {
      ps.setString(1, name);
      ps.setBytes(2, data);
      ps.setBytes(3, signature);
      ps.executeUpdate();
      ResultSet keys = ps.getGeneratedKeys();
      keys.next();
      return keys.getLong(1);
    } finally {
      RequestContext.getInstance().closeConnection(con);
    }
  }

  /**
   * Runs one update statement on its own connection, returned in finally.
   */
  static void sql(String statement) throws Exception {
    Connection con = RequestContext.getInstance().openConnection();
    try (Statement st = con.createStatement()) {
      st.executeUpdate(statement);
    } finally {
      RequestContext.getInstance().closeConnection(con);
    }
  }

  /** The resource as the loader creates it for a GET of alice's, on a request read from a socket. */
  static RemoteSignatureResource resource(Socket[] sockets) throws Exception {
    // Port 0 picks a free port. After accept() the listener is no longer needed, while both
    // connected sockets stay open until the caller closes them through the array.
    ServerSocket listener = new ServerSocket(0);
    sockets[0] = new Socket("127.0.0.1", listener.getLocalPort());
    sockets[1] = listener.accept();
    listener.close();
    // The raw request carries alice's cookie and User-Agent "tester"; the history test expects
    // that agent as clientInfo. It is written before RequestParams reads the accepted socket's
    // stream, so the bytes are already waiting.
    sockets[0].getOutputStream().write(("GET /rest/v1/RemoteSignature HTTP/1.1\r\nHost: localhost\r\nUser-Agent: tester\r\nCookie: "
        + alice + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
    RequestParams params = new RequestParams(sockets[1].getInputStream());
    // The session is looked up by the cookie value after the first '=', so the resource acts for
    // alice's logged-in session.
    return new RemoteSignatureResource(new HttpConnection(TestServer.server, sockets[1]), params, new RequestPath(params), 1L,
        RequestContext.getInstance().findSession(alice.substring(alice.indexOf('=') + 1)));
  }

  /**
   * Gives the first column of the first row, or null when there is no row; a SQL NULL in that
   * column also comes back as null.
   */
  static Object value(String query) throws Exception {
    Connection con = RequestContext.getInstance().openConnection();
    try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery(query)) {
      return rs.next() ? rs.getObject(1) : null;
    } finally {
      RequestContext.getInstance().closeConnection(con);
    }
  }

  @Test
  void trustedListIsSignedAndDownloaded() throws Exception {
    // The upload page must offer the field for the PKCS#12 key store.
    String upload = new String(http("GET", "rest/v1/Signature", alice, null, null).body(), StandardCharsets.UTF_8);
    assertTrue(upload.contains("name=\"softkeypkcs12\""), upload);
    String[] signed = sign("tsl.xml", TRUSTED_LIST.getBytes(StandardCharsets.UTF_8), "secret");
    assertTrue(signed[1].contains("SIGNED"), signed[1]);
    // The document download must be the uploaded list unchanged, while the signature download
    // carries the signed XML.
    assertEquals(TRUSTED_LIST, signed[2]);
    assertTrue(signed[3].contains("<ds:SignatureValue"), signed[3]);
    // The signed XML is verified alone, without a separate signature part.
    JSONObject check = json("POST", "rest/v1/RemoteSignature/Verify", MULTIPART, multipart("document", "tsl-signed.xml", bytes(signed[3])));
    assertTrue(check.getBoolean("sigcheckresult"), check.toString());
    assertEquals("CN=List Operator", check.getJSONArray("signerslist").getJSONObject(0).getString("signer"));
    assertEquals(405, http("PUT", "rest/v1/Signature", alice, null, null).statusCode());
    // A wrong key store password makes sign() return the status "400" in slot 0.
    assertEquals("400", sign("tsl.xml", TRUSTED_LIST.getBytes(StandardCharsets.UTF_8), "wrong")[0]);
    // Bob is refused even before a complete form is sent.
    assertEquals(403, http("POST", "rest/v1/Signature", bob, MULTIPART, multipart("pwd", null, bytes("x"))).statusCode());
  }

  @Test
  void detachedSignaturesAreCheckedAgainstTheirDocument() throws Exception {
    String[] signed = sign("note.txt", bytes("Pay 100 EUR"), "secret");
    // A DER-encoded CMS structure starts with the SEQUENCE byte 0x30, which ISO-8859-1 decodes to
    // the character '0'.
    assertTrue(signed[3].startsWith("0"), "a CMS signature");
    assertTrue(json("POST", "rest/v1/RemoteSignature/Verify", MULTIPART, multipart("document", "note.txt", bytes(signed[2]),
        "signature", "note.txt.pkcs7", bytes(signed[3]))).getBoolean("sigcheckresult"));
    // The same signature against altered content ("900" instead of "100") must fail verification.
    assertFalse(json("POST", "rest/v1/RemoteSignature/Verify", MULTIPART, multipart("document", "note.txt", bytes("Pay 900 EUR"),
        "signature", "note.txt.pkcs7", bytes(signed[3]))).getBoolean("sigcheckresult"));
  }

  @Test
  void verificationOfASignedPdfListsItsRevisionsAndTamperingIsInvalid() throws Exception {
    // The catalog key makes pdf() add the TAN-42 entry that shows up later as transactionid; slot
    // 3 holds the signed PDF.
    String[] signed = sign("contract.pdf", pdf("Contract", "SecSignSP-TAN-"), "secret");
    byte[] signedPdf = bytes(signed[3]);
    JSONObject info = json("GET", "rest/v1/RemoteSignature/Verification/" + document("contract.pdf", null, signedPdf), null, null);
    assertFalse(info.has("error"), info.toString());
    JSONObject check = info.getJSONObject("sigcheck");
    assertTrue(check.getBoolean("sigcheckresult"), check.toString());
    JSONArray versions = check.getJSONArray("versionlist");
    // Two versions are expected: the unsigned original, with its two form fields, and the signed
    // revision.
    assertEquals(2, versions.length(), versions.toString());
    assertEquals(2, versions.getJSONObject(0).getJSONArray("formfields").length());
    assertTrue(versions.getJSONObject(1).getBoolean("sigvalid"));
    assertEquals(1, info.getInt("numberofsigs"));
    assertEquals("TAN-42", info.getJSONObject("extdocinfo").getString("transactionid"));
    assertEquals(1, info.getJSONObject("extdocinfo").getJSONArray("sighashes").length());
    // Flips the lowest bit of byte 10, near the start of the file, and stores the result as a new
    // document, whose check must then fail.
    signedPdf[10] ^= 1;
    check = json("GET", "rest/v1/RemoteSignature/Verification/" + document("contract.pdf", null, signedPdf), null, null)
        .getJSONObject("sigcheck");
    assertFalse(check.getBoolean("sigcheckresult"), check.toString());
  }

  @Test
  void documentInfoGivesPagesFieldsAutomaticPositionsAndAPage() throws Exception {
    // Enables automatic positions for org 1; the finally block deletes the row even when the
    // request fails, so later tests see no such row.
    sql("INSERT INTO WorkflowConf (OrgId, Name, Value) VALUES (1, 'autoSignaturePositions', 'true')");
    JSONObject info;
    try {
      // Scale 0.5 halves the page: the A4 width of about 595.3 points becomes about 297.6, matched
      // by 297.5 within a tolerance of 1.
      info = json("GET", "rest/v1/RemoteSignature/Document/" + document("offer.pdf", pdf("Offer", null), null)
          + "?pageno=0&scale=0.5&autosignature=true", null, null);
    } finally {
      sql("DELETE FROM WorkflowConf WHERE Name = 'autoSignaturePositions'");
    }
    assertEquals("pdf", info.getString("type"));
    assertEquals(2, info.getInt("numberofpages"));
    // Field keys combine the field name with the page index, as in city@p0.
    assertEquals("Berlin", info.getJSONObject("formfields").getJSONObject("city@p0").getString("value"));
    assertTrue(info.getJSONObject("formfields").getJSONObject("notes@p0").getBoolean("multiline"));
    JSONObject position = info.getJSONArray("autosignaturesigpos").getJSONObject(0);
    assertEquals("signature-0", position.getString("name"));
    assertEquals("Please sign here:", position.getString("teasertext"));
    byte[] jpeg = Base64.getDecoder().decode(info.getString("page"));
    // A JPEG stream begins with the bytes FF D8.
    assertArrayEquals(new byte[] {(byte) 0xff, (byte) 0xd8}, new byte[] {jpeg[0], jpeg[1]});
    assertEquals(297.5, info.getDouble("renderedwidth"), 1);
    JSONObject text = json("GET", "rest/v1/RemoteSignature/Document/" + document("notes.txt", bytes("hello\r\nworld"), null)
        + "?pageno=0", null, null);
    assertEquals("text", text.getString("type"));
    // The CRLF in the stored text comes back as a single LF.
    assertEquals("hello\nworld", text.getString("document"));
  }

  @Test
  void pdfFormFieldsBecomeAFormWithAnEmptyInstance() throws Exception {
    long id = document("order.pdf", pdf("Order sheet", null), null);
    // The docname matches the title set by pdf(), and sequence 2 together with required marks the
    // second component.
    String settings = "{\"steps\":[{\"forms\":[{\"docname\":\"Order sheet\",\"sequence\":2,\"required\":true}]}]}";
    long formId = json("POST", "rest/v1/RemoteSignature/Form/" + id, "application/json",
        settings.getBytes(StandardCharsets.UTF_8)).getLong("formid");
    // city lies above notes, so notes is the second component, the required one
    assertNull(value("SELECT required FROM FormComponent WHERE formId = " + formId + " AND fieldName = 'city'"));
    assertEquals(Boolean.TRUE, value("SELECT required FROM FormComponent WHERE formId = " + formId + " AND fieldName = 'notes'"));
    // Reading the form back gives the field values: city prefilled with Berlin, notes empty.
    JSONObject values = json("GET", "rest/v1/RemoteSignature/Form/" + id, null, null);
    assertEquals("Berlin", values.getString("city"));
    assertEquals("", values.getString("notes"));
  }

  @Test
  void annotationSettingsMergeTheRequestTheRowTheProfileAndTheImage() throws Exception {
    // The 41 reappears as UserIdId and userIdId in the inserted rows, tying the ID, profile and
    // image to carol.
    TestServer.addUser(41, "carol", 1, "*");
    String carol = TestServer.login("carol");
    sql("INSERT INTO SigAnnotation (orgId, typeId, width, height, reason, showReason, profileSignature, contactInfoTypeId)"
        + " VALUES (1, 3, 200, 60, 'Approval', TRUE, TRUE, 2)");
    sql("INSERT INTO SecSignID (Name, UserIdId) VALUES ('carol-id', 41)");
    sql("INSERT INTO IdProfile (SecSignIdId, Title, FirstName, LastName) SELECT Id, 'Dr.', 'Carol', 'Example' FROM SecSignID"
        + " WHERE Name = 'carol-id'");
    Connection con = RequestContext.getInstance().openConnection();
    try (PreparedStatement ps = con.prepareStatement("INSERT INTO SigImg (userIdId, image) VALUES (41, ?)")) {
      // Eight bytes, the PNG file signature; the response must return an image array of the same
      // length.
      ps.setBytes(1, new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
      ps.executeUpdate();
    } finally {
      RequestContext.getInstance().closeConnection(con);
    }
    // The request asks for a width of 120, while the assertions expect the row's 200; page, left
    // and top become the position array [1, 50, 100].
    HttpResponse<byte[]> r = http("POST", "rest/v1/RemoteSignature/Annotation", carol, "application/x-www-form-urlencoded",
        bytes("annotationtype=3&page=1&left=50&top=100&width=120&height=40"));
    JSONObject settings = new JSONObject(new String(r.body(), StandardCharsets.UTF_8));
    assertEquals("[1, 50, 100]", settings.getString("pdfSigPositionArray"));
    assertEquals(200, settings.getInt("pdfSigWidth"), "the row's size, as it does not take the item's");
    assertEquals("Approval", settings.getString("pdfSigReason"));
    assertEquals("Dr. Carol Example", settings.getString("pdfSigContactInfo"));
    assertEquals(8, settings.getJSONArray("pdfSigUserSignatureImage").length());
    // A non-numeric left value is rejected with 400.
    assertEquals(400, http("POST", "rest/v1/RemoteSignature/Annotation", alice, "application/x-www-form-urlencoded",
        bytes("left=x")).statusCode());
  }

  @Test
  void xadesSkeletonFollowsTheXmlSettings() throws Exception {
    // Each pair is set as a server property before the resource is built and removed in finally.
    String[][] keys = {{"xml-dsig-ns-prefix", "dsx"}, {"xml-signature-id", "sig-tl"},
        {"xml-signature-node", "//*[local-name()='SchemeInformation']"}, {"xml-reference-uri", ""},
        {"xml-xpath-transform-filter", "/descendant-or-self::node()"}, {"xml-xpath-transform-method", "1"}};
    Socket[] sockets = new Socket[2];
    try {
      for (String[] key : keys) {
        TestServer.properties.setProperty(key[0], key[1]);
      }
      RemoteSignatureResource resource = resource(sockets);
      XmlDocument document = XmlParser.parse(TRUSTED_LIST.getBytes(StandardCharsets.UTF_8));
      // The fixed instant makes the reference id deterministic, as ref-id-1700000000000.
      XmlSignature signature = resource.createXadesSignature(document, null, null, new DefaultDigester(), new Date(1700000000000L));
      java.io.StringWriter xml = new java.io.StringWriter();
      document.write(xml);
      assertTrue(xml.toString().contains("</TSLVersionIdentifier><dsx:Signature xmlns:dsx=\"http://www.w3.org/2000/09/xmldsig#\" Id=\"sig-tl\">"), xml.toString());
      assertTrue(xml.toString().contains("<dsx:Reference Id=\"ref-id-1700000000000\" URI=\"\">"), xml.toString());
      assertTrue(xml.toString().contains("Algorithm=\"http://www.w3.org/2002/06/xmldsig-filter2\"><dsig-xpath:XPath"), xml.toString());
      // The hash to sign is expected to be 32 bytes long.
      assertEquals(32, signature.getHashToSign(true).length);
      // A method list of "1,2" must make the next skeleton build throw ParseException.
      TestServer.properties.setProperty("xml-xpath-transform-method", "1,2");
      assertThrows(ParseException.class, () -> resource.createXadesSignature(XmlParser.parse(TRUSTED_LIST.getBytes(StandardCharsets.UTF_8)),
          null, null, new DefaultDigester(), new Date()));
    } finally {
      for (String[] key : keys) {
        TestServer.properties.remove(key[0]);
      }
      sockets[0].close();
      sockets[1].close();
    }
  }

  @Test
  void processesAreBoundToTheirUserAndTheirUseIsLoggedAndContentStored() throws Exception {
    String[] signed = sign("tsl.xml", TRUSTED_LIST.getBytes(StandardCharsets.UTF_8), "secret");
    // The process id is the last path segment of the signer's link.
    String path = "rest/signatureportal/v1/ui/SignatureProcess/" + signed[0].substring(signed[0].lastIndexOf('/') + 1);
    assertEquals(403, http("GET", path, bob, null, null).statusCode());
    assertEquals("NONE", json("GET", path, null, null).getString("signaturestate"));

    Socket[] sockets = new Socket[2];
    RequestContext ctx = RequestContext.getInstance();
    Connection con = ctx.openConnection();
    // Kept so the finally block can restore the property removed further down.
    String contentDir = TestServer.properties.getProperty("secsignidportal.transferredfiles.contentdir");
    try {
      DocumentItem a = new DocumentItem();
      a.setName("a.pdf");
      DocumentItem b = new DocumentItem();
      b.setName("b.xml");
      SignatureProcess process = new SignatureProcess(ctx);
      process.setDocuments(List.of(a, b));
      // Logs one use for the two documents; the check below expects one row per document with
      // signerId 1, attempts 2 and the socket's User-Agent as clientInfo.
      resource(sockets).logRemoteSignatureUse("remote-7", 1, 3, process.getDocuments(), null, null, 2, ctx, con);
      // value() reads on its own connection, so the rows must be committed before that query.
      con.commit();
      assertEquals(2, ((Number) value("SELECT COUNT(*) FROM RemoteSigHstry WHERE remoteProcessId = 'remote-7' AND signerId = 1"
          + " AND attempts = 2 AND clientInfo = 'tester' AND documentName IN ('a.pdf', 'b.xml')")).intValue());

      WorkflDocument inFile = new WorkflDocument();
      // With the content directory set, the content is written to a file whose path is kept on the
      // document.
      assertTrue(RemoteSignatureService.storeDocumentContent(inFile, bytes("content")));
      assertEquals("content", Files.readString(Path.of(inFile.getContentFilePath())));
      assertEquals("content", new String(WorkflowDocumentStore.readContent(inFile, 100), StandardCharsets.UTF_8));
      // Without the property, the content stays in the object's bytes and no file path is set.
      TestServer.properties.remove("secsignidportal.transferredfiles.contentdir");
      WorkflDocument inRow = new WorkflDocument();
      assertTrue(RemoteSignatureService.storeDocumentContent(inRow, bytes("content")));
      assertNull(inRow.getContentFilePath());
      assertEquals("content", new String(inRow.getDocumentBytes(), StandardCharsets.UTF_8));
    } finally {
      // Restores the saved directory so later tests still store content in files.
      TestServer.properties.setProperty("secsignidportal.transferredfiles.contentdir", contentDir);
      ctx.closeConnection(con);
      sockets[0].close();
      sockets[1].close();
    }
  }
}
