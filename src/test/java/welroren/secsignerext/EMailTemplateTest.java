package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static welroren.secsignerext.AdminResourcesTest.sql;
import static welroren.secsignerext.AdminResourcesTest.value;

import java.net.URI;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The mail template admin (rest/v1/EMailPattern) over HTTP, on patterns of its own mail group 951.
 */
class EMailTemplateTest {

  static final String BASE = "rest/v1/EMailPattern";
  static String alice;

  @BeforeAll
  static void start() throws Exception {
    TestServer.start();
    alice = TestServer.login("alice");
    sql("INSERT INTO EMailGroup (Id, OrgId) VALUES (951, 1)");
    pattern(951, "en", "List en");
    pattern(951, "de", "List de");
    pattern(1, "en", "Old subject");
    pattern(952, "en", "Delete en");
    pattern(952, "de", "Delete de");
    pattern(953, "en", "Update en");
    pattern(953, "de", "Update de");
  }

  /**
   * Leaves the pool one idle connection, as ServerTest's pool test expects: the language and text
   * look-ups of the mail layer take a second pooled connection during a request.
   */
  static void pattern(int type, String language, String subject) throws Exception {
    sql("INSERT INTO EMailPattern (OrgId, EMailGroupId, TypeId, LanguageId, Subject, Message) VALUES (1, 951, "
        + type + ", " + LanguageCodes.getId(language) + ", '" + subject + "', 'Text')");
  }

  static long id(int type, String language) throws Exception {
    return (Long) value("SELECT Id FROM EMailPattern WHERE EMailGroupId = 951 AND TypeId = " + type
        + " AND LanguageId = " + LanguageCodes.getId(language));
  }

  /** Sends the request as the user (alice: all rights) asking for JSON, or HTML for html. */
  static HttpResponse<String> send(String method, String path, String form, boolean html, String cookie)
      throws Exception {
    java.net.http.HttpRequest.Builder b = java.net.http.HttpRequest
        .newBuilder(URI.create("http://localhost:" + TestServer.port + "/" + path))
        .method(method, form == null ? BodyPublishers.noBody() : BodyPublishers.ofString(form))
        .header("Content-Type", "application/x-www-form-urlencoded").header("Cookie", cookie)
        .header("Accept", html ? "text/html" : "application/json");
    return TestServer.client.send(b.build(), BodyHandlers.ofString());
  }

  static JSONObject json(String method, String path, String form) throws Exception {
    HttpResponse<String> r = send(method, path, form, false, alice);
    assertEquals(200, r.statusCode(), r.body());
    return new JSONObject(r.body());
  }

  /** Job: all patterns of the organisation, each with the languages of its type. */
  @Test
  void listsAllPatterns() throws Exception {
    JSONObject all = json("GET", BASE, null);
    JSONObject en = all.getJSONObject(String.valueOf(id(951, "en")));
    assertEquals("List en", en.getString("subject"));
    assertEquals("[\"en\",\"de\"]", en.getJSONArray("languagecodes").toString());
    assertEquals("[\"English\",\"German\"]", en.getJSONArray("languagenames").toString());
    assertTrue(all.has(String.valueOf(id(952, "de"))));
    String page = send("GET", BASE, null, true, alice).body();
    assertTrue(page.contains("<li><a href=\"/rest/v1/EMailPattern/EMailGroup/951/EMailPatternType/951/Language/en\">"
        + "List en</a>"), page);
  }

  /** Job: one pattern by group, type and language code, with its group and theme; a missing language is 404. */
  @Test
  void loadsOnePattern() throws Exception {
    JSONObject p = json("GET", BASE + "/EMailGroup/951/EMailPatternType/951/Language/de?lang=de", null);
    assertEquals(id(951, "de"), p.getLong("emailtemplateid"));
    assertEquals("List de", p.getString("subject"));
    assertEquals("Text", p.getString("message"));
    assertEquals("Deutsch", p.getString("language"));
    assertEquals("E-Mail", p.getString("smsemail-localized"));
    assertEquals(951, p.getJSONObject("emailgroup").getInt("id"));
    assertTrue(p.getJSONObject("emailtheme").getString("emaillogo").startsWith("data:"));
    assertEquals(404, send("GET", BASE + "/EMailGroup/951/EMailPatternType/951/Language/fr", null, false, alice)
        .statusCode());
  }

  /** Job: the editor page of one pattern, with its script and the pattern's values. */
  @Test
  void editorPage() throws Exception {
    HttpResponse<String> r = send("GET", BASE + "/EMailGroup/951/EMailPatternType/951/Language/1", null, true,
        alice);
    assertEquals(200, r.statusCode());
    assertTrue(r.headers().firstValue("Content-Type").orElseThrow().startsWith("text/html"));
    assertTrue(r.body().startsWith("<script>"), r.body());
    assertTrue(r.body().contains("action=\"/rest/v1/EMailPattern/" + id(951, "en") + "/EMailGroup/951\""));
    assertTrue(r.body().contains("value=\"List en\""));
    assertFalse(r.body().contains("%SUBJECT%"));
    // The form sent without the script: saved, then on to the group's page.
    r = send("POST", BASE + "/" + id(951, "en") + "/EMailGroup/951", "subject=List+en&body=Text", true, alice);
    assertEquals(303, r.statusCode());
    assertEquals("/rest/v1/EMailPattern/EMailGroup/951", r.headers().firstValue("Location").orElseThrow());
    assertEquals(200, send("GET", "rest/v1/EMailPattern/EMailGroup/951", null, true, alice).statusCode());
  }

  /** Job: a new pattern from the form; the HTML body is stored as text. */
  @Test
  void createsPattern() throws Exception {
    JSONObject p = json("POST", BASE, "emailgroupid=951&emailpttrntypeid=954&languagecode=fr&subject=Neu"
        + "&body=%3Cp%3EBonjour%3C%2Fp%3E%3Cp%3E%3Cb%3EFin%3C%2Fb%3E%3C%2Fp%3E");
    assertEquals(id(954, "fr"), p.getLong("emailtemplateid"));
    assertEquals("Bonjour\nFin", value("SELECT CAST(Message AS VARCHAR(100)) FROM EMailPattern WHERE Id = " + id(954, "fr")));
  }

  /** Job: an update of one language; the description goes to all languages of the type. */
  @Test
  void updatesPattern() throws Exception {
    JSONObject p = json("POST", BASE + "/" + id(953, "en"), "subject=New&description=Notice&body=Hi");
    assertEquals("New", p.getString("subject"));
    assertEquals("Hi", value("SELECT CAST(Message AS VARCHAR(100)) FROM EMailPattern WHERE Id = " + id(953, "en")));
    assertEquals("Update de", value("SELECT Subject FROM EMailPattern WHERE Id = " + id(953, "de")));
    assertEquals("Notice", value("SELECT Description FROM EMailPattern WHERE Id = " + id(953, "de")));
  }

  /** Job: reset restores the shipped default of the type and language. */
  @Test
  void resetRestoresDefault() throws Exception {
    long id = id(1, "en");
    JSONObject p = json("POST", BASE + "/" + id + "?reset", "");
    assertEquals("Please confirm your e-mail address", p.getString("subject"));
    assertEquals(951, p.getInt("emailgroupid"));
    assertEquals("Please confirm your e-mail address", value("SELECT Subject FROM EMailPattern WHERE Id = " + id));
    assertEquals(1L, value("SELECT UpdateUserId FROM EMailPattern WHERE Id = " + id));
  }

  /** Job: one language version is deleted; the last one of its type stays (403). */
  @Test
  void deletesAllButTheLastVersion() throws Exception {
    long en = id(952, "en");
    long de = id(952, "de");
    json("DELETE", BASE + "/" + en, null);
    assertEquals(null, value("SELECT Id FROM EMailPattern WHERE Id = " + en));
    assertEquals(403, send("DELETE", BASE + "/" + de, null, false, alice).statusCode());
    assertEquals(de, value("SELECT Id FROM EMailPattern WHERE Id = " + de));
  }

  /** Job: a user without the rights is refused. */
  @Test
  void refusedWithoutRight() throws Exception {
    String bob = TestServer.login("bob");
    HttpResponse<String> r = send("GET", BASE, null, false, bob);
    assertEquals(403, r.statusCode());
    assertTrue(r.body().contains("not allowed to get list of email templates"), r.body());
    assertEquals(403, send("POST", BASE + "/" + id(953, "de"), "subject=x", false, bob).statusCode());
  }
}
