/*
 * Drives the organisation's theme endpoints over HTTP as the logged-in user alice and checks the
 * results both in the JSON listings and directly in the database tables. A hand-built multipart
 * helper sends the files, byId picks listed entries, and setLayout writes or removes org 1's
 * custom layout row behind the server's back, so a later change in the org's text provider shows
 * that the org was reloaded. The server and alice's session are set up once for the class, and all
 * tests work on org 1's data.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static welroren.secsignerext.AdminResourcesTest.http;
import static welroren.secsignerext.AdminResourcesTest.json;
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
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The theme REST resources of the organisation over HTTP: fonts and logos (OrgThemeImage,
 * OrgThemeFontUpdate) and the custom colours (CustomColors).
 */
class ThemeResourcesTest {

  /**
   * JUnit creates this directory once for the class, and it is handed to the server as the
   * directory for transferred files.
   */
  @TempDir
  static Path contentDir;
  /**
   * Cookie header value of alice's session; upload sends it, so it must be set before any upload,
   * as start does here and UploadTest does for itself.
   */
  static String alice;

  @BeforeAll
  static void start() throws Exception {
    // Written into the shared settings before start, because start builds the server only on its
    // first call and later calls return the running one.
    TestServer.properties.setProperty("secsignidportal.transferredfiles.contentdir", contentDir.toString());
    TestServer.start();
    alice = TestServer.login("alice");
  }

  /** POSTs the file in the form field, with the other form field, as multipart to the resource. */
  static HttpResponse<String> upload(String path, String field, String fileName, byte[] data, String otherField,
      String otherValue) throws Exception {
    // Fixed boundary text that none of the payloads sent by these tests contains, so only the real
    // delimiters end a part.
    String boundary = "----th3me";
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    // The plain field comes first, then the file part's headers with the file name; no
    // Content-Type header is sent for the file part.
    body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + otherField + "\"\r\n\r\n"
        + otherValue + "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\""
        + fileName + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
    // Raw file bytes go in unencoded; the CRLF written next belongs to the closing delimiter, not
    // to the file.
    body.write(data);
    body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
    // Sent with alice's cookie on the shared client that never follows redirects, so a redirect
    // shows up as its own status code.
    return TestServer.client.send(java.net.http.HttpRequest
        .newBuilder(URI.create("http://localhost:" + TestServer.port + "/" + path)).header("Cookie", alice)
        .header("Content-Type", "multipart/form-data; boundary=" + boundary)
        .POST(BodyPublishers.ofByteArray(body.toByteArray())).build(), BodyHandlers.ofString());
  }

  /** The entry of the list with the id, null for none. */
  static JSONObject byId(JSONArray list, long id) {
    // Linear scan in which the first entry with the id wins; an entry without an id field makes
    // getLong throw.
    for (int i = 0; i < list.length(); i++) {
      if (list.getJSONObject(i).getLong("id") == id) {
        return list.getJSONObject(i);
      }
    }
    // Callers dereference the result directly, so a missing entry fails the test with a
    // NullPointerException.
    return null;
  }

  /**
   * Puts org 1 into or out of having a custom layout by writing the CustomLayout row directly, so
   * the server sees the change only after it reloads the org.
   */
  static void setLayout(boolean present) throws Exception {
    // Deleted in both cases, so a second call with true never leaves two rows for org 1.
    sql("DELETE FROM CustomLayout WHERE OrgId = 1");
    if (present) {
      ByteArrayOutputStream zip = new ByteArrayOutputStream();
      // Closing a ZipOutputStream with no entries leaves an empty archive in the buffer; it also
      // closes the ByteArrayOutputStream, whose bytes stay readable.
      new ZipOutputStream(zip).close();
      // Opened from the server's own RequestContext, so the row lands in the database the server
      // reads.
      Connection con = RequestContext.getInstance().openConnection();
      try (PreparedStatement ps = con.prepareStatement("INSERT INTO CustomLayout (OrgId, LayoutZip) VALUES (1, ?)")) {
        ps.setBytes(1, zip.toByteArray());
        ps.executeUpdate();
      } finally {
        RequestContext.getInstance().closeConnection(con);
      }
    }
  }

  @Test
  void uploadRenameAndDeleteFontRefreshesTheOrg() throws Exception {
    // The server's text provider for org 1; its hasCustomLayout answer is used as a marker of
    // whether the org was refreshed.
    EMailTextProvider org = RequestContext.getInstance().getTextProvider(1L);
    assertFalse(org.hasCustomLayout());
    // The layout row is added before the upload, so hasCustomLayout turns true only if the upload
    // reloads the org.
    setLayout(true);
    byte[] font = "wOFF-font-data".getBytes(StandardCharsets.UTF_8);
    HttpResponse<String> r = upload("rest/v1/OrgThemeImage", "font_file", "Brand.woff", font, "fontValue", "italic");
    assertEquals(200, r.statusCode(), r.body());
    long id = new JSONObject(r.body()).getLong("orgthemefontid");
    assertTrue(org.hasCustomLayout(), "refreshed after the upload");

    JSONObject listed = byId(json("GET", "rest/v1/OrgThemeImage", alice, null).getJSONArray("fonts"), id);
    assertEquals("Brand.woff", listed.getString("name"));
    assertEquals("italic", listed.getString("value"));

    // Removed again, so the next refresh shows up as a change from true back to false.
    setLayout(false);
    // Name and description go as query parameters of a PUT here and as a form body of a POST
    // below.
    json("PUT", "rest/v1/OrgThemeFontUpdate/" + id + "?name=Brand&description=Headlines", alice, null);
    assertFalse(org.hasCustomLayout(), "refreshed after the change");
    assertEquals("Brand", value("SELECT Name FROM OrgThemeFont WHERE Id = " + id));
    assertEquals("Headlines", value("SELECT Description FROM OrgThemeFont WHERE Id = " + id));
    // without a description the description is cleared
    json("POST", "rest/v1/OrgThemeFontUpdate/" + id, alice, "name=Brand2");
    assertEquals("Brand2", value("SELECT Name FROM OrgThemeFont WHERE Id = " + id));
    assertNull(value("SELECT Description FROM OrgThemeFont WHERE Id = " + id));

    // After the delete the row is gone, a PUT on the old id answers 404, and a DELETE without an
    // id in the path answers 400.
    json("DELETE", "rest/v1/OrgThemeFontUpdate/" + id, alice, null);
    assertNull(value("SELECT Name FROM OrgThemeFont WHERE Id = " + id));
    assertEquals(404, http("PUT", "rest/v1/OrgThemeFontUpdate/" + id + "?name=x", alice, null).statusCode());
    assertEquals(400, http("DELETE", "rest/v1/OrgThemeFontUpdate", alice, null).statusCode());
  }

  @Test
  void logosAreAcceptedByTheirType() throws Exception {
    // Three logos, each sent with a type field; the type value "no type" ends up as a logo listed
    // without any type.
    byte[] png = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0};
    byte[] svg = "<?xml version=\"1.0\"?><svg xmlns=\"http://www.w3.org/2000/svg\"/>".getBytes(StandardCharsets.UTF_8);
    byte[] ico = {0, 0, 1, 0, 1, 0};
    long[] ids = new long[3];
    Object[][] logos = {{"logo.png", png, "header"}, {"logo.svg", svg, "no type"}, {"favicon.ico", ico, "favicon"}};
    for (int i = 0; i < 3; i++) {
      HttpResponse<String> r = upload("rest/v1/OrgThemeImage", "logo_file", (String) logos[i][0], (byte[]) logos[i][1],
          "type", (String) logos[i][2]);
      assertEquals(200, r.statusCode(), r.body());
      ids[i] = new JSONObject(r.body()).getLong("orgthemeimageid");
    }
    // A text file is refused with 400 even with a valid type field.
    assertEquals(400, upload("rest/v1/OrgThemeImage", "logo_file", "notes.txt", "plain text".getBytes(StandardCharsets.UTF_8),
        "type", "header").statusCode());

    JSONArray listed = json("GET", "rest/v1/OrgThemeImage", alice, null).getJSONArray("logos");
    assertEquals("header", byId(listed, ids[0]).getString("type"));
    assertFalse(byId(listed, ids[1]).has("type"));
    assertEquals("favicon.ico", byId(listed, ids[2]).getString("name"));

    // Deleting through the Logo path removes both the image row and its ThemeLogoType row; the
    // lowercase logo path and the path without that segment both answer 400, so the segment is
    // matched exactly.
    json("DELETE", "rest/v1/OrgThemeImage/Logo/" + ids[0], alice, null);
    assertNull(value("SELECT Id FROM OrgThemeImage WHERE Id = " + ids[0]));
    assertNull(value("SELECT LogoType FROM ThemeLogoType WHERE OrgThemeImageId = " + ids[0]));
    assertEquals(400, http("DELETE", "rest/v1/OrgThemeImage/logo/" + ids[1], alice, null).statusCode());
    assertEquals(400, http("DELETE", "rest/v1/OrgThemeImage/" + ids[1], alice, null).statusCode());
  }

  @Test
  void customColorsAreSavedShownAndDeleted() throws Exception {
    // The colour page is HTML form fields; before any save, --email-bg shows #ffffff.
    String page = http("GET", "rest/v1/CustomColors", alice, null).body();
    assertTrue(page.contains("name=\"--email-bg\" value=\"#ffffff\""), page);
    // Form-encoded body in which %23 is the '#' of the colour; the unknown field other must not be
    // stored as a variable.
    http("POST", "rest/v1/CustomColors", alice, "--email-bg=%23123456&other=x");
    page = http("GET", "rest/v1/CustomColors", alice, null).body();
    assertTrue(page.contains("name=\"--email-bg\" value=\"#123456\""), page);
    // A colour that was not posted keeps its default of #f2f4f7.
    assertTrue(page.contains("name=\"--email-summary-bg\" value=\"#f2f4f7\""), page);
    assertNull(value("SELECT VariableValue FROM OrgThemeVariable WHERE OrgId = 1 AND Name = 'other'"));
    // DELETE drops the saved colours, so the page falls back to #ffffff.
    http("DELETE", "rest/v1/CustomColors", alice, null);
    assertTrue(http("GET", "rest/v1/CustomColors", alice, null).body().contains("value=\"#ffffff\""));
  }
}
